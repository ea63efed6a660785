/*
 * Immutable Plan Mode flag with two shared instances; of() returns ACTIVE or INACTIVE, so every
 * snapshot is one of these two and the flag is read through active().
 */
package com.alnevio.sdk.plan;

/** Whether Plan Mode is active, as the CLI reported it. */
public final class PlanModeSnapshot {
    private static final PlanModeSnapshot ACTIVE = new PlanModeSnapshot(true);
    private static final PlanModeSnapshot INACTIVE = new PlanModeSnapshot(false);

    private final boolean active;

    private PlanModeSnapshot(boolean active) {
        this.active = active;
    }

    public static PlanModeSnapshot of(boolean active) {
        return active ? ACTIVE : INACTIVE;
    }

    public boolean active() {
        return active;
    }
}
