package com.nortetia.flyme.common.utils;

import android.os.Build;

public class CpuAbiUtils {
    /**
     * Get current cpu arch: arm or arm64
     * @return "arm" or "arm64"
     */

    public static String getCpuArch(){

            // Checks the primary ABI first, then every supported one; any device without an arm64
            // entry, x86 included, reports arm.
            if(!Build.CPU_ABI.contains("arm64")) {
                final String[] abis = Build.SUPPORTED_ABIS;
                for (String abi : abis) {
                    if (abi.contains("arm64")) {
                        return "arm64";
                    }
                }

                return "arm";
            }
            return "arm64";
    }
}
