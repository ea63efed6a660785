package com.alnevio.sdk.internal.session;

import com.alnevio.sdk.InvalidOptionsException;
import com.alnevio.sdk.permission.PermissionMode;

/**
 * Startup-synchronous permission-surface validation. The dangerous
 * {@link PermissionMode#BYPASS_PERMISSIONS} mode is rejected unless the
 * explicit second switch {@code allowDangerouslySkipPermissions} is opted in.
 */
public final class PermissionPolicy {
    private PermissionPolicy() {
    }

    /**
     * Validate the requested permission mode against the dangerous-bypass switch.
     *
     * @throws InvalidOptionsException when bypassPermissions is requested
     *                                  without the explicit second switch
     */
    public static void validate(PermissionMode mode, boolean allowBypass) {
        // The constant is on the left, so a null mode passes validation instead of throwing.
        if (PermissionMode.BYPASS_PERMISSIONS.equals(mode) && !allowBypass) {
            throw new InvalidOptionsException(
                    "permissionMode=bypassPermissions requires the explicit second switch"
                            + " allowDangerouslySkipPermissions=true");
        }
    }
}
