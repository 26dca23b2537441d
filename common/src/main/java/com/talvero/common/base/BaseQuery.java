/*
 * Carries the page number and page size for paged queries, with validation limits and defaults of
 * 1 and 10, and turns them into a row offset.
 */
package com.talvero.common.base;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

/**
 * 通用分页查询参数模型，封装页码和每页大小。
 *
 * <ul>
 *   <li>支持页码、每页大小校验</li>
 * </ul>
 *
 */
@Data
@Schema
public class BaseQuery implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * 当前页码（默认为第一页）。
     */
    @Schema(description = "页码", requiredMode = Schema.RequiredMode.NOT_REQUIRED, example = "1")
    @Min(value = 1, message = "页码不能小于 1")
    @NotNull(message = "页码不能为空")
    private Integer pageNum = 1;

    /**
     * 每页记录数（默认 10）。
     */
    @Schema(description = "每页记录数", requiredMode = Schema.RequiredMode.NOT_REQUIRED, example = "10")
    @Min(value = 1, message = "每页记录数不能小于 1")
    @Max(value = 200, message = "每页记录数不能超过 200")
    @NotNull(message = "每页记录数不能为空")
    private Integer pageSize = 10;

    /**
     * 计算查询偏移量。
     *
     * @return offset = (pageNum - 1) * pageSize
     * @throws IllegalArgumentException 如果偏移量超过 int 范围
     */
    public int offset() {
        // Widening to long before multiplying keeps the product from wrapping; for example,
        // pageNum 3 and pageSize 10 give offset 20.
        long offset = ((long) pageNum - 1) * pageSize;
        // A large page number times a size of up to 200 can exceed int range, so such a request
        // fails here instead of returning a wrapped offset.
        if (offset > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("分页偏移超出支持范围");
        }
        return (int) offset;
    }
}
