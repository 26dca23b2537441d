/*
 * Data scope levels, each pairing an integer code with a display label.
 */
package com.talvero.common.enums;

import com.talvero.common.base.IBaseEnum;

import lombok.Getter;

@Getter
public enum DataScopeEnum implements IBaseEnum<Integer> {

    ALL(1, "所有数据"),
    ORG_AND_SUB(2, "组织及子组织数据"),
    ORG(3, "本组织数据"),
    SELF(4, "本人数据"),
    CUSTOM(5, "自定义组织数据");

    private final Integer value;
    private final String label;

    DataScopeEnum(Integer value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Looks up the scope by integer code through the shared enum helper, so 3 gives ORG.
     */
    public static DataScopeEnum getByValue(Integer value) {
        return IBaseEnum.getEnumByValue(value, DataScopeEnum.class);
    }

}
