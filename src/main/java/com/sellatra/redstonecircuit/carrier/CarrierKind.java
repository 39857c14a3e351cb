package com.sellatra.redstonecircuit.carrier;

import org.jetbrains.annotations.Nullable;

/**
 * 运动载体的种类：
 * <dl>
 *   <dt>{@link #CONTRAPTION}</dt>
 *   <dd>机械装置（contraption）。</dd>
 *   <dt>{@link #SUB_LEVEL}</dt>
 *   <dd>子级（sub-level）。</dd>
 * </dl>
 */
public enum CarrierKind {
    CONTRAPTION,
    SUB_LEVEL;

    /** 按名称（忽略大小写）解析；未知或 null 时回落 CONTRAPTION。*/
    public static CarrierKind byName(@Nullable String name) {
        if (name != null) {
            for (CarrierKind kind : values()) {
                if (kind.name().equalsIgnoreCase(name)) return kind;
            }
        }
        // A null, blank or unrecognised name yields CONTRAPTION. Matching ignores case, so
        // "sub_level" resolves to SUB_LEVEL.
        return CONTRAPTION;
    }
}
