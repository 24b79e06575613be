/*
 * A Jackson-mapped pair of a custom column's type and its input rule; ignoreUnknown lets extra
 * JSON fields pass without error, and the no-argument constructor and setters serve
 * deserialization.
 */
package com.dorvitra.index.custom;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomColumnModel {
    private CustomColumnType type;
    private InputRule inputRule;

    public CustomColumnModel() {
    }

    public CustomColumnModel(CustomColumnType type, InputRule inputRule) {
        this.type = type;
        this.inputRule = inputRule;
    }

    public CustomColumnType getType() {
        return type;
    }

    public void setType(CustomColumnType type) {
        this.type = type;
    }

    public InputRule getInputRule() {
        return inputRule;
    }

    public void setInputRule(InputRule inputRule) {
        this.inputRule = inputRule;
    }
}
