/*
 * Adds a revision column for MyBatis-Plus optimistic locking, filled on insert, and a check that
 * compares a client-supplied revision with the loaded one.
 */
package com.talvero.common.base;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.Version;
import com.talvero.common.exception.BusinessException;
import com.talvero.common.exception.ConflictException;

import lombok.Getter;
import lombok.Setter;

import org.dromara.autotable.annotation.AutoColumn;

/**
 * 可编辑实体的公共基类
 *
 * <p>在 {@link BaseEntity} 基础上增加 {@link #revision} 乐观锁字段，
 * 通过 {@link #checkRevision(Long)} 统一进行版本号校验。</p>
 *
 */
@Getter
@Setter
public class EditEntity extends BaseEntity {

    @Version
    @TableField(fill = FieldFill.INSERT)
    @AutoColumn(type = "bigint", notNull = true, defaultValue = "0", sort = -10)
    private Long revision;

    public void checkRevision(Long expected) {
        // A missing or negative revision is rejected as a bad request, not treated as a stale
        // copy.
        if (expected == null || expected < 0) {
            throw new BusinessException("更新须携带详情中的 revision，请重新加载记录");
        }
        // Any other mismatch, including a null revision on the loaded entity, is reported as a
        // conflict.
        if (!expected.equals(revision)) {
            throw new ConflictException();
        }
    }

}
