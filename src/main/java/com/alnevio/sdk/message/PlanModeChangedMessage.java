/*
 * System message of subtype "plan_mode_changed" that holds a plan mode snapshot. A null snapshot
 * throws NullPointerException at construction.
 */
package com.alnevio.sdk.message;

import com.alnevio.sdk.plan.PlanModeSnapshot;

public final class PlanModeChangedMessage extends SystemMessage {
    public static final String SUBTYPE = "plan_mode_changed";
    private final PlanModeSnapshot planMode;
    public PlanModeChangedMessage(String uuid,String sessionId,String rawJson,PlanModeSnapshot planMode){super(uuid,sessionId,rawJson,SUBTYPE);if(planMode==null)throw new NullPointerException("planMode");this.planMode=planMode;}
    public PlanModeSnapshot planMode(){return planMode;}
}
