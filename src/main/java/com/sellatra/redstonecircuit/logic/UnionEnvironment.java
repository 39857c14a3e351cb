/*
 * Extends PowerEnvironment with a settable query position and component type, plus a map of
 * positions to their owning Nodes.
 */
package com.sellatra.redstonecircuit.logic;

import com.sellatra.redstonecircuit.data.ComponentType;

import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** 带查询位置与所属节点表的供能环境。 */
interface UnionEnvironment extends PowerEnvironment {
    void setQuery(BlockPos pos, @Nullable ComponentType query);

    void owning(Map<BlockPos, Node> owning);
}
