// Stand-in for Create's com.simibubi.create.content.contraptions.render.ContraptionMatrices (plain: holds nothing, draws nothing).
package com.simibubi.create.content.contraptions.render;

/** The transforms a contraption is drawn with; this host draws nothing. */
public class ContraptionMatrices {
}
