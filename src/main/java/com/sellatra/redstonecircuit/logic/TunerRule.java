/*
 * Pure decision table for a tuner that is right-clicked on a component. Channel carries a channel
 * number with its dimension id and can be saved or sent over the network. decide turns five
 * booleans about the hand, target and sneak state into an Action. Action.message maps that Action
 * to a Message, which holds a translation key and whether the text should show the channel.
 */
package com.sellatra.redstonecircuit.logic;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * 频率调谐器的逻辑内核——纯计算：决定手持调谐器右击组件时的动作与提示。
 */
public final class TunerRule {

    private TunerRule() {
    }

    /**
     * 信道：代号 + 维度。
     */
    public record Channel(int number, String dimension) {

        /** 存档编解码：代号与维度两栏。 */
        public static final Codec<Channel> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.INT.fieldOf("channel")
                .forGetter(Channel::number), Codec.STRING.fieldOf("dimension").forGetter(Channel::dimension))
                .apply(instance, Channel::new));

        /** 网络编解码：代号与维度两栏。 */
        public static final StreamCodec<ByteBuf, Channel> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT,
                Channel::number,
                ByteBufCodecs.STRING_UTF8,
                Channel::dimension,
                Channel::new);

        public boolean isBound() {
            // Whether a number counts as bound is left entirely to SyncTorchRule.isChannel.
            return SyncTorchRule.isChannel(number);
        }

        /** 该信道是否属于给定维度。 */
        public boolean inDimension(String dimensionId) {
            // This is an exact string comparison against the stored dimension id.
            return dimension.equals(dimensionId);
        }
    }

    /**
     * 右击动作（维度校验最先，见{@link #decide}）：
     * BIND：绑定目标；MOVE：把目标改到手中信道；COPY：复制目标信道到手；UNBIND：目标清除；NONE：无动作；OTHER_DIMENSION：手中信道属其他维度。
     */
    public enum Action {
        BIND, MOVE, COPY, UNBIND, NONE, OTHER_DIMENSION;

        /** 该动作的提示；无动作时为 null。 */
        @Nullable
        public Message message() {
            return switch (this) {
                case BIND -> Message.BOUND;
                case MOVE -> Message.MOVED;
                case COPY -> Message.COPIED;
                case UNBIND -> Message.UNBOUND;
                // Callers must null-check, because NONE gives no message.
                case NONE -> null;
                case OTHER_DIMENSION -> Message.OTHER_DIMENSION;
            };
        }
    }

    /** 提示：翻译键，以及提示中是否带出信道。 */
    public enum Message {
        BOUND("message.redstonecircuit.tuner.bound", true),
        MOVED("message.redstonecircuit.tuner.moved", true),
        COPIED("message.redstonecircuit.tuner.copied", true),
        UNBOUND("message.redstonecircuit.tuner.unbound", false),
        CLEARED("message.redstonecircuit.tuner.cleared", false),
        OTHER_DIMENSION("message.redstonecircuit.tuner.other_dimension", false);

        private final String key;
        private final boolean namesChannel;

        Message(String key, boolean namesChannel) {
            this.key = key;
            this.namesChannel = namesChannel;
        }

        public String key() {
            return key;
        }

        /** 提示中是否带出信道。 */
        public boolean namesChannel() {
            return namesChannel;
        }
    }

    /**
     * 右击组件的决策。手中信道属其他维度时先行拒绝。
     * 之后：潜行=清除：目标有信道则清，无则无动作。否则目标有信道时，手空则复制、同频则绑定、异频则移动；目标无信道则绑定。
     */
    public static Action decide(boolean hasChannel, boolean otherDimension, boolean targetBound, boolean targetSameChannel,
                                boolean sneaking) {
        // Rejection needs both a channel in hand and a mismatched dimension. With an empty hand
        // and otherDimension true, the check is skipped and the click falls through.
        if (hasChannel && otherDimension) {
            return Action.OTHER_DIMENSION;
        }
        // A sneak click ends here whatever the hand holds, so sneaking can only clear or do
        // nothing.
        if (sneaking) {
            return targetBound ? Action.UNBIND : Action.NONE;
        }
        if (!targetBound) {
            return Action.BIND;
        }
        // For a bound target: an empty hand gives COPY, a matching channel gives BIND and any
        // other channel gives MOVE. For example, hasChannel true and targetSameChannel false give
        // MOVE.
        return !hasChannel ? Action.COPY : targetSameChannel ? Action.BIND : Action.MOVE;
    }
}
