package com.talvero.common.web.advice;

import org.springframework.beans.propertyeditors.StringArrayPropertyEditor;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

/**
 * 将 {@code sort} 参数统一绑定为 {@code String[]}，消除"单个字符串"与"数组"两种传参格式差异。
 * <p>
 * 以逗号分割值提交会被绑定为单个字符串：
 * <ul>
 *   <li>{@code ?sort=id,desc} （逗号分割）</li>
 * </ul>
 * 而数组传参：
 * <ul>
 *   <li>{@code ?sort[0]=id&sort[1]=desc}</li>
 *   <li>{@code ?sort=name&sort=desc}</li>
 * </ul>
 * 注册 {@link StringArrayPropertyEditor}，两种格式均统一绑定为字符串数组。
 */
@ControllerAdvice
public class QueryBindingAdvice {

    @InitBinder
    public void bindSort(WebDataBinder binder) {
        // Only the String[] field named sort is affected. A null separator makes the editor keep
        // each submitted value whole, so ?sort=id,desc binds as one element.
        binder.registerCustomEditor(String[].class, "sort", new StringArrayPropertyEditor(null));
    }

}
