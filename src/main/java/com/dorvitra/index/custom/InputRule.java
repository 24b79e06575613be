/*
 * A plain settings bean for how a custom column takes input: long min and max, whether floating
 * values are allowed, a default value, a list of options, and where values are referred from
 * through a ReferredType plus source column and dataset ids. It only holds values, and nothing
 * here checks them, so min may exceed max and options may be null.
 */
package com.dorvitra.index.custom;

import java.util.List;

public class InputRule {
    /**
     * min and max default to 0 when unset, so an untouched rule has the range 0 to 0.
     */
    private long min;
    private long max;
    private boolean allowFloating = false;
    private Object defaultValue;
    /**
     * Starts as None, but the full constructor and the setter copy their argument unchecked, so
     * either can make it null.
     */
    private ReferredType referredType = ReferredType.None;
    private String sourceColumnId;
    private String sourceDSId;
    private List<Object> options;

    public InputRule() {
    }

    public InputRule(long min, long max, boolean allowFloating, Object defaultValue, ReferredType referredType, String sourceColumnId, String sourceDSId, List<Object> options) {
        this.min = min;
        this.max = max;
        this.allowFloating = allowFloating;
        this.defaultValue = defaultValue;
        this.referredType = referredType;
        this.sourceColumnId = sourceColumnId;
        this.sourceDSId = sourceDSId;
        this.options = options;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public boolean isAllowFloating() {
        return allowFloating;
    }

    public void setAllowFloating(boolean allowFloating) {
        this.allowFloating = allowFloating;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public ReferredType getReferredType() {
        return referredType;
    }

    public void setReferredType(ReferredType referredType) {
        this.referredType = referredType;
    }

    public String getSourceColumnId() {
        return sourceColumnId;
    }

    public void setSourceColumnId(String sourceColumnId) {
        this.sourceColumnId = sourceColumnId;
    }

    public String getSourceDSId() {
        return sourceDSId;
    }

    public void setSourceDSId(String sourceDSId) {
        this.sourceDSId = sourceDSId;
    }

    public List<Object> getOptions() {
        return options;
    }

    public void setOptions(List<Object> options) {
        this.options = options;
    }
}
