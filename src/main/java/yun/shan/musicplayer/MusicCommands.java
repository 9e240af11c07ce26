/*
 * Registers the client-side /melodify command tree. Its branches read or write static
 * MusicSettings fields, switch the active provider in ProviderRegistry, print extracted
 * environment features, and drive AmbientMusicController. Every executor answers through the
 * command source with a [Melodify] prefix and returns 1 on success, or 0 after sending an error.
 * Brigadier's argument types enforce the numeric ranges before any executor runs, while colour
 * text goes through setColor and MusicSettings.parseHex. Only the lines, color, highlight and
 * ambient on/off branches call MusicSettings.save(); the other setters do not call it here.
 */
package yun.shan.musicplayer;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import yun.shan.musicplayer.ambient.AmbientMusicController;
import yun.shan.musicplayer.ambient.EnvFeatures;
import yun.shan.musicplayer.ambient.MoodDecider;
import yun.shan.musicplayer.music.provider.MusicProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;

/**
 * 客户端命令 /melodify
 * 例如读取/设置浮动歌词位置：
 *   /melodify lyrics pos          查看当前位置
 *   /melodify lyrics pos <x> <y>  将浮动歌词移动到指定比例坐标（0.0~1.0）
 *   /melodify lyrics reset        恢复默认位置
 */
@Environment(EnvType.CLIENT)
public final class MusicCommands {

    // 默认位置（便于 reset 时恢复）
    private static final float DEFAULT_X = 0.30f;
    /**
     * Fractional coordinates written back by lyrics reset; 0.30 and 0.85 both sit inside the 0–1
     * range that the pos arguments accept.
     */
    private static final float DEFAULT_Y = 0.85f;

    private MusicCommands() {}

    /**
     * Adds one listener to the client command registration event, and the whole tree is built from
     * the dispatcher it receives. Some nodes have no executes, such as bare /melodify, /melodify
     * lyrics or /melodify ui scale fix. They only lead to children, so Brigadier rejects them as
     * incomplete.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(
                ClientCommandManager.literal("melodify")
                    .then(ClientCommandManager.literal("lyrics")
                        .then(ClientCommandManager.literal("pos")
                            // /melodify lyrics pos
                            .executes(ctx -> {
                                // With no arguments, pos only reports the stored values. %.3f
                                // rounds to three places, so 0.3 prints as 0.300, and
                                // String.format follows the default locale for the decimal
                                // separator.
                                ctx.getSource().sendFeedback(
                                    class_2561.method_43470(String.format(
                                        "[Melodify] 浮动歌词位置: x=%.3f y=%.3f",
                                        MusicSettings.lyricsX, MusicSettings.lyricsY)));
                                return 1;
                            })
                            // /melodify lyrics pos <x> <y>
                            .then(ClientCommandManager.argument("x", FloatArgumentType.floatArg(0f, 1f))
                                .then(ClientCommandManager.argument("y", FloatArgumentType.floatArg(0f, 1f))
                                    .executes(ctx -> {
                                        // floatArg(0f, 1f) makes Brigadier reject values outside 0
                                        // to 1 while parsing, so x and y arrive in range. Because
                                        // y is a child of x, both must be given.
                                        float x = FloatArgumentType.getFloat(ctx, "x");
                                        float y = FloatArgumentType.getFloat(ctx, "y");
                                        // Stored in memory only; unlike the lines branch, no
                                        // save() follows.
                                        MusicSettings.lyricsX = x;
                                        MusicSettings.lyricsY = y;
                                        ctx.getSource().sendFeedback(
                                            class_2561.method_43470(String.format(
                                                "[Melodify] 浮动歌词已移动到 x=%.3f y=%.3f", x, y)));
                                        return 1;
                                    })
                                )
                            )
                        )
                        // /melodify lyrics reset
                        .then(ClientCommandManager.literal("reset")
                            .executes(ctx -> {
                                // Writes the two constants back; the feedback does not echo the
                                // numbers, which /melodify lyrics pos prints.
                                MusicSettings.lyricsX = DEFAULT_X;
                                MusicSettings.lyricsY = DEFAULT_Y;
                                ctx.getSource().sendFeedback(
                                    class_2561.method_43470("[Melodify] 浮动歌词位置已重置"));
                                return 1;
                            })
                        )
                        // /melodify lyrics lines           查看当前
                        // /melodify lyrics lines <1-5>      设置可见歌词行数
                        .then(ClientCommandManager.literal("lines")
                            .executes(ctx -> {
                                // Prints lyricsVisibleLines as stored; the 1–5 bounds are enforced
                                // by the integer argument on the child node.
                                ctx.getSource().sendFeedback(
                                    class_2561.method_43470("[Melodify] 浮动歌词可见句数: " + MusicSettings.lyricsVisibleLines
                                        + "（1-5，用 /melodify lyrics lines <n> 调整）"));
                                return 1;
                            })
                            .then(ClientCommandManager.argument("n", IntegerArgumentType.integer(1, 5))
                                .executes(ctx -> {
                                    // integer(1, 5) rejects 0, 6 or non-numbers during parsing, so
                                    // n is between 1 and 5 here.
                                    int n = IntegerArgumentType.getInteger(ctx, "n");
                                    MusicSettings.lyricsVisibleLines = n;
                                    // Saved right after assignment, even when n equals the current
                                    // value.
                                    MusicSettings.save();
                                    ctx.getSource().sendFeedback(
                                        class_2561.method_43470("[Melodify] 浮动歌词可见句数已设为 " + n));
                                    return 1;
                                })
                            )
                        )
                        // /melodify lyrics color           查看当前
                        // /melodify lyrics color <hex>     设置（如 FF8800 或 #FF8800）
                        .then(ClientCommandManager.literal("color")
                            .executes(ctx -> {
                                // Shows lyricsColor through MusicSettings.hex after a literal #.
                                // The greedyString child takes the rest of the line, spaces
                                // included, and passes it unchanged to setColor with highlight
                                // false.
                                ctx.getSource().sendFeedback(
                                    class_2561.method_43470("[Melodify] 歌词颜色: #" + MusicSettings.hex(MusicSettings.lyricsColor)
                                        + "（用 /melodify lyrics color <十六进制> 调整，如 FF8800）"));
                                return 1;
                            })
                            .then(ClientCommandManager.argument("hex", StringArgumentType.greedyString())
                                .executes(ctx -> setColor(ctx, StringArgumentType.getString(ctx, "hex"), false))
                            )
                        )
                        // /melodify lyrics highlight           查看当前逐词高光颜色
                        // /melodify lyrics highlight <hex>     设置逐词高光颜色（如 FF8800 或 #FF8800）
                        .then(ClientCommandManager.literal("highlight")
                            .executes(ctx -> {
                                // Same pair of nodes as color, but it reads lyricsHighlightColor
                                // and, through setColor with highlight true, writes that field
                                // instead.
                                ctx.getSource().sendFeedback(
                                    class_2561.method_43470("[Melodify] 逐词高光颜色: #" + MusicSettings.hex(MusicSettings.lyricsHighlightColor)
                                        + "（用 /melodify lyrics highlight <十六进制> 调整，如 FF8800）"));
                                return 1;
                            })
                            .then(ClientCommandManager.argument("hex", StringArgumentType.greedyString())
                                .executes(ctx -> setColor(ctx, StringArgumentType.getString(ctx, "hex"), true))
                            )
                        )
                    )
                    .then(ClientCommandManager.literal("platform")
                        // /melodify platform            查看当前平台
                        .executes(ctx -> {
                            // Display name and login state come from ProviderRegistry.active() at
                            // the moment the command runs.
                            MusicProvider p = ProviderRegistry.active();
                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                "[Melodify] 当前平台: " + p.displayName()
                                    + (p.isLoggedIn() ? "（已登录）" : "（未登录）")));
                            return 1;
                        })
                        // /melodify platform list       列出可用平台
                        .then(ClientCommandManager.literal("list")
                            .executes(ctx -> {
                                // active is read once before the loop and compared by reference,
                                // so an entry gets the ▸ marker only if it is that same object.
                                // Other lines get four spaces so the columns stay aligned.
                                MusicProvider active = ProviderRegistry.active();
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Melodify] 可用平台:"));
                                // Each provider gets its own feedback line, in the order
                                // ProviderRegistry.all() yields them. With no providers, only the
                                // header line is sent.
                                for (MusicProvider p : ProviderRegistry.all()) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                        (p == active ? "  ▸ " : "    ")
                                            + p.id() + " — " + p.displayName()
                                            + (p.isLoggedIn() ? " [已登录]" : " [未登录]")));
                                }
                                return 1;
                            })
                        )
                        // /melodify platform <id>       切换当前平台
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                            .suggests((ctx, b) -> {
                                // Tab completion offers every registered id, but word() accepts
                                // any single word-like token, so unknown ids still parse and reach
                                // setActive.
                                ProviderRegistry.all().forEach(p -> b.suggest(p.id()));
                                return b.buildFuture();
                            })
                            .executes(ctx -> {
                                String id = StringArgumentType.getString(ctx, "id");
                                // setActive reports success as a boolean; on false the command
                                // sends an error and returns 0. Typing list runs the list branch
                                // instead, because Brigadier prefers a matching literal over an
                                // argument.
                                if (!ProviderRegistry.setActive(id)) {
                                    ctx.getSource().sendError(class_2561.method_43470(
                                        "[Melodify] 未知平台: " + id + "，用 /melodify platform list 查看"));
                                    return 0;
                                }
                                // active() is read again after the switch, so the message names
                                // the provider now in effect and adds a login reminder when it is
                                // not logged in.
                                MusicProvider p = ProviderRegistry.active();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "[Melodify] 已切换到 " + p.displayName()
                                        + (p.isLoggedIn() ? "（已登录）" : "（未登录，部分功能需扫码登录）")));
                                return 1;
                            })
                        )
                    )
                    .then(ClientCommandManager.literal("blur")
                        // /melodify blur on    开启背景模糊
                        .then(ClientCommandManager.literal("on")
                            .executes(ctx -> {
                                // blur has no executes of its own, so only on or off completes it.
                                // The flag is set in memory without save().
                                MusicSettings.blur = true;
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Melodify] 背景模糊已开启"));
                                return 1;
                            })
                        )
                        // /melodify blur off   关闭背景模糊（纯色模式）
                        .then(ClientCommandManager.literal("off")
                            .executes(ctx -> {
                                MusicSettings.blur = false;
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Melodify] 背景模糊已关闭（纯色模式）"));
                                return 1;
                            })
                        )
                    )
                    .then(ClientCommandManager.literal("ui")
                        .then(ClientCommandManager.literal("scale")
                            // /melodify ui scale fix 1|2|3  设置指定固定缩放
                            .then(ClientCommandManager.literal("fix")
                                .then(ClientCommandManager.literal("1")
                                    .executes(ctx -> {
                                        // Each of the three literals stores its number as a float
                                        // in fixedGuiScale. followGuiScale keeps its value, so fix
                                        // on its own does not turn off following the game setting.
                                        MusicSettings.fixedGuiScale = 1f;
                                        ctx.getSource().sendFeedback(
                                            class_2561.method_43470("[Melodify] 固定缩放已设为 1×（物理分辨率）"));
                                        return 1;
                                    })
                                )
                                .then(ClientCommandManager.literal("2")
                                    .executes(ctx -> {
                                        MusicSettings.fixedGuiScale = 2f;
                                        ctx.getSource().sendFeedback(
                                            class_2561.method_43470("[Melodify] 固定缩放已设为 2×"));
                                        return 1;
                                    })
                                )
                                .then(ClientCommandManager.literal("3")
                                    .executes(ctx -> {
                                        MusicSettings.fixedGuiScale = 3f;
                                        ctx.getSource().sendFeedback(
                                            class_2561.method_43470("[Melodify] 固定缩放已设为 3×"));
                                        return 1;
                                    })
                                )
                            )
                            // /melodify ui scale on   跟随游戏设置
                            .then(ClientCommandManager.literal("on")
                                .executes(ctx -> {
                                    // on and off only flip followGuiScale; the fixedGuiScale value
                                    // chosen with fix is kept.
                                    MusicSettings.followGuiScale = true;
                                    ctx.getSource().sendFeedback(
                                        class_2561.method_43470("[Melodify] UI 缩放跟随游戏设置"));
                                    return 1;
                                })
                            )
                            // /melodify ui scale off  固定为物理像素
                            .then(ClientCommandManager.literal("off")
                                .executes(ctx -> {
                                    MusicSettings.followGuiScale = false;
                                    ctx.getSource().sendFeedback(
                                        class_2561.method_43470("[Melodify] UI 缩放已固定为物理像素（不跟随）"));
                                    return 1;
                                })
                            )
                        )
                    )
                    .then(ClientCommandManager.literal("debug")
                        // /melodify debug env   打印当前环境特征与推荐氛围
                        .then(ClientCommandManager.literal("env")
                            .executes(ctx -> {
                                // Both field_1724 and field_1687 must be non-null because
                                // EnvFeatures.extract takes both; otherwise the command stops with
                                // an error and result 0.
                                class_310 mc = class_310.method_1551();
                                if (mc.field_1724 == null || mc.field_1687 == null) {
                                    ctx.getSource().sendError(class_2561.method_43470("[Melodify] 尚未进入世界，无法提取环境特征"));
                                    return 0;
                                }
                                EnvFeatures f = EnvFeatures.extract(mc.field_1724, mc.field_1687);
                                // MoodDecider.decide turns the features into a mood string,
                                // printed after the multi-line describe() text. This branch only
                                // reports and sets no setting.
                                String mood = MoodDecider.decide(f);
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "[Melodify] 环境特征:\n" + f.describe() + "\n→ 推荐氛围: " + mood));
                                return 1;
                            })
                        )
                    )
                    .then(ClientCommandManager.literal("ambient")
                        // /melodify ambient          查看状态
                        .executes(ctx -> {
                            // Reports the ambientAuto flag only; the on, off and now children do
                            // the work.
                            ctx.getSource().sendFeedback(class_2561.method_43470(
                                "[Melodify] 环境自动选曲: "
                                    + (MusicSettings.ambientAuto ? "已开启" : "已关闭")
                                    + "（/melodify ambient on|off|now）"));
                            return 1;
                        })
                        // /melodify ambient on       开启环境自动选曲并重置控制器
                        .then(ClientCommandManager.literal("on")
                            .executes(ctx -> {
                                // The flag is set and saved first, then
                                // AmbientMusicController.reset() runs. The off branch saves too
                                // but never resets the controller.
                                MusicSettings.ambientAuto = true;
                                MusicSettings.save();
                                AmbientMusicController.reset();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    "[Melodify] 环境自动选曲已开启 — 会按当前环境氛围在当前平台搜歌播放"));
                                return 1;
                            })
                        )
                        // /melodify ambient off      关闭环境自动选曲
                        .then(ClientCommandManager.literal("off")
                            .executes(ctx -> {
                                MusicSettings.ambientAuto = false;
                                MusicSettings.save();
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Melodify] 环境自动选曲已关闭"));
                                return 1;
                            })
                        )
                        // /melodify ambient now      立即按当前环境选一首
                        .then(ClientCommandManager.literal("now")
                            .executes(ctx -> {
                                // Only field_1687 is checked here, while debug env also needs
                                // field_1724. The ambientAuto flag is not consulted, so this
                                // branch works with automatic selection off.
                                if (class_310.method_1551().field_1687 == null) {
                                    ctx.getSource().sendError(class_2561.method_43470("[Melodify] 尚未进入世界"));
                                    return 0;
                                }
                                AmbientMusicController.triggerNow();
                                // Sent as soon as triggerNow returns, with no condition on its
                                // outcome.
                                ctx.getSource().sendFeedback(class_2561.method_43470("[Melodify] 已按当前环境立即选曲"));
                                return 1;
                            })
                        )
                    )
            )
        );
    }

    /**
     * Shared by the color and highlight setters, with highlight choosing the target field. When
     * parseHex returns null, the error echoes raw, neither colour changes, nothing is saved and
     * the result is 0.
     */
    private static int setColor(CommandContext<FabricClientCommandSource> ctx, String raw, boolean highlight) {
        Integer rgb = MusicSettings.parseHex(raw);
        if (rgb == null) {
            ctx.getSource().sendError(class_2561.method_43470(
                "[Melodify] 无效的十六进制颜色: " + raw + "（示例: FF8800 或 #F80）"));
            return 0;
        }
        // rgb is unboxed on assignment; it cannot be null here because the null case returned
        // above.
        if (highlight) MusicSettings.lyricsHighlightColor = rgb;
        else MusicSettings.lyricsColor = rgb;
        // Persisted before confirming. The feedback shows the parsed value as formatted by hex,
        // not the raw text typed.
        MusicSettings.save();
        ctx.getSource().sendFeedback(class_2561.method_43470(
            "[Melodify] " + (highlight ? "逐词高光颜色" : "歌词颜色") + "已设为 #" + MusicSettings.hex(rgb)));
        return 1;
    }
}
