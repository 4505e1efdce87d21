/*
 * Extracts only the resultStatus value from a semicolon-separated result string. Each part that
 * starts with resultStatus is unwrapped by valueOf, and a later matching part overwrites an
 * earlier one. A null input, or no such part, leaves the status null.
 */
package com.ph.gzdc.dcph.utils;

/**
 * 支付宝支付结果，格式 resultStatus={..};memo={..};result={..}
 */
public class PayResult {

    private String resultStatus;

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus")) {
                resultStatus = valueOf(part, "resultStatus");
            }
        }
    }

    private static String valueOf(String part, String key) {
        String prefix = key + "={";
        // Both braces must be present: resultStatus={42} gives 42, while resultStatus=42 gives
        // null.
        if (!part.startsWith(prefix) || !part.endsWith("}")) {
            return null;
        }
        return part.substring(prefix.length(), part.length() - 1);
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
