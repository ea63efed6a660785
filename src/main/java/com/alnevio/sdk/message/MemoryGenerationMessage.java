/*
 * System message of subtype "memory_generation" wrapping a memory generation result. The subtype
 * is written inline, with no SUBTYPE constant, and a null result throws.
 */
package com.alnevio.sdk.message;

import com.alnevio.sdk.memory.MemoryGenerationResult;

import java.util.Objects;

public final class MemoryGenerationMessage extends SystemMessage {
    private final MemoryGenerationResult result;
    public MemoryGenerationMessage(String uuid,String sessionId,String rawJson,MemoryGenerationResult result){super(uuid,sessionId,rawJson,"memory_generation");this.result=Objects.requireNonNull(result,"result");}
    public MemoryGenerationResult result(){return result;}
}
