// Stand-in for Create's com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld (plain: holds nothing, draws nothing).
package com.simibubi.create.foundation.virtualWorld;

/** The world a contraption's blocks are drawn from; this host draws nothing. */
public class VirtualRenderWorld {
}
