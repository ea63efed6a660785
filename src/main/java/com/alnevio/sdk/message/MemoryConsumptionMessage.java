/*
 * System message of subtype "memory_consumption" wrapping a memory consumption result. The subtype
 * is a literal here, with no SUBTYPE constant, and a null result throws.
 */
package com.alnevio.sdk.message;

import com.alnevio.sdk.memory.MemoryConsumptionResult;

import java.util.Objects;

public final class MemoryConsumptionMessage extends SystemMessage {
    private final MemoryConsumptionResult result;
    public MemoryConsumptionMessage(String uuid,String sessionId,String rawJson,MemoryConsumptionResult result){super(uuid,sessionId,rawJson,"memory_consumption");this.result=Objects.requireNonNull(result,"result");}
    public MemoryConsumptionResult result(){return result;}
}
