package yun.shan.musicplayer.music;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 全屏歌词界面的可替换样式接口。
 *
 * <p>将“开闭/动画/绘制/输入”从 {@link MusicPlayerGui} 中抽离，
 * 使不同样式可以被统一调度。
 *
 * <p>UI 坐标一律基于 {@link MusicPlayerGui} 提供的 {@code scrW/scrH}；
 * 输入事件由 GUI 在全屏视图打开时转发至此。
 */
@Environment(EnvType.CLIENT)
interface FsLyricStyle {

    /** 以动画方式打开（展开）。 */
    void open();

    /** 以动画方式关闭（收起）。 */
    void close();

    /** 目标是否为打开态。 */
    boolean isOpen();

    /** 视图是否需要被渲染（打开或仍在关闭动画中）。 */
    boolean isActive();

    /** 推进动画状态（宜在 {@link #draw} 之前每帧调用一次）。 */
    void step();

    /** 绘制全屏歌词视图。{@code mx,my} 为当前鼠标坐标。 */
    void draw(int mx, int my);

    /** 处理鼠标点击。返回 {@code true} 表示已消费（不再传递给下层 GUI）。 */
    boolean handleClick(int mx, int my);

    /** 鼠标释放：复位按压状态。 */
    void releasePress();
}
