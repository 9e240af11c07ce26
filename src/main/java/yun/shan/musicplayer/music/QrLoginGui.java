/*
 * Draws and drives a login panel for the active music provider: QR scanning for every provider, a
 * QQ/WeChat choice on the QQ provider, and an SMS-code login on the Netease provider. Drawing and
 * click handling each recompute the same layout from the screen size, so the hit boxes in
 * method_25402 must stay in step with the render methods. fetchNewKey loads a QR key in the
 * background, and method_25394 then calls poll every two seconds until the provider reports
 * success, expiry or failure. Fields written by background completions are volatile, and the
 * fetching flag lets only one QR fetch, poll or SMS request run at a time.
 */
package yun.shan.musicplayer.music;

import java.awt.Color;
import java.io.File;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

import yun.shan.musicplayer.font.FontLoaders;
import yun.shan.musicplayer.font.TrueTypeFont;
import yun.shan.musicplayer.music.provider.NeteaseProvider;
import yun.shan.musicplayer.music.provider.ProviderRegistry;
import yun.shan.musicplayer.music.provider.QQMusicProvider;
import yun.shan.musicplayer.music.provider.QrLogin;
import yun.shan.musicplayer.render.RenderUtil;
import yun.shan.musicplayer.render.RoundedUtil;
import yun.shan.musicplayer.util.QrUtil;

@Environment(EnvType.CLIENT)
public class QrLoginGui extends class_437 {

    private static final Color BG      = new Color(12, 12, 18, 245);
    private static final Color PANEL   = new Color(22, 22, 32, 240);
    private static final Color ACCENT  = new Color(255, 255, 255);
    private static final Color DIM     = new Color(150, 150, 165);
    private static final Color GREEN   = new Color(30, 215, 96);
    private static final Color ORANGE  = new Color(255, 170, 50);
    private static final Color RED_C   = new Color(220, 60, 60);

    /**
     * Loaded in method_25426; every draw call uses them, so drawing before that method has run
     * would dereference null fonts.
     */
    private TrueTypeFont fTitle, fStatus, fSmall;

    /**
     * Set only by a successful fetchNewKey and cleared on refresh, expiry or a switch to phone
     * mode; poll does nothing while it is null.
     */
    private volatile QrLogin session = null;
    /**
     * Grid of dark modules built from the session's qrContent; read once per frame into a local
     * because a background thread may replace it.
     */
    private volatile boolean[][] matrix = null;
    /**
     * Holds a QrLogin code; phone login reuses it for SUCCESS and FAILED so the same status colors
     * apply.
     */
    private volatile int status = QrLogin.WAITING;
    private volatile String statusMsg = "正在加载二维码…";
    /**
     * True while a QR fetch, poll, SMS send or phone login is in flight; each starter checks it,
     * so none of them overlaps another.
     */
    private volatile boolean fetching = false;
    /**
     * Time of the last poll, or of the QR's arrival, used to space polls 2000 ms apart.
     */
    private long lastPollMs = 0;
    // Bumped by each fetchNewKey; answers to an older key request or its polls are dropped.
    private volatile int keyGen = 0;

    // QQ登录方式: true=QQ登录, false=微信登录
    private boolean qqLoginMode = false;

    // 网易云手机号登录状态
    private boolean phoneLoginMode = false;
    /**
     * Digits only, capped at 11 by method_25400.
     */
    private String phoneInput = "";
    /**
     * Digits only, capped at 6 by method_25400.
     */
    private String captchaInput = "";
    private boolean phoneFocused = true; // true=手机号输入框, false=验证码输入框
    /**
     * Set only after a successful send; together with captchaSentTime it drives the 60-second
     * resend cooldown.
     */
    private boolean captchaSent = false;
    private long captchaSentTime = 0;

    /**
     * May be null; both success paths check for null before queuing it.
     */
    private final Runnable onSuccess;

    public QrLoginGui(Runnable onSuccess) {
        super(class_2561.method_43470("Music Login"));
        this.onSuccess = onSuccess;
    }

    @Override
    protected void method_25426() {
        // Fonts are loaded before the first key request, and a fresh QR key is requested each time
        // this method runs.
        fTitle  = FontLoaders.bold.get(16);
        fStatus = FontLoaders.sfui.get(14);
        fSmall  = FontLoaders.sfui.get(11);
        fetchNewKey();
    }

    @Override
    public void method_25394(class_332 ctx, int mx, int my, float pt) {
        // Centers a fixed 240x320 panel; on a screen 854 wide, px = (854 - 240) / 2 = 307.
        float pw = 240, ph = 320;
        float px = (field_22789 - pw) / 2f;
        float py = (field_22790 - ph) / 2f;

        // The active provider is read every frame, so the tab row and title follow whatever
        // provider is current.
        boolean isQQ = ProviderRegistry.active() instanceof QQMusicProvider;
        boolean isNetease = ProviderRegistry.active() instanceof NeteaseProvider;
        String platform = ProviderRegistry.active().displayName();

        RoundedUtil.drawRound(px, py, pw, ph, 14f, 4.5f, BG);

        fTitle.drawCenteredString(platform + "登录", px + pw / 2f, py + 14, ACCENT.getRGB());

        // QQ/微信切换标签（仅QQ平台）
        if (isQQ) {
            float tbW = 60, tbH = 20, tbGap = 8;
            // Two 60-wide tabs with an 8 gap take 128 of the 240 width, so tb1X = px + 56 and tb2X
            // = px + 124; method_25402 repeats this math.
            float tb1X = px + (pw - tbW * 2 - tbGap) / 2f;
            float tbY  = py + 36;
            float tb2X = tb1X + tbW + tbGap;
            
            boolean h1 = mx >= tb1X && mx <= tb1X + tbW && my >= tbY && my <= tbY + tbH;
            boolean h2 = mx >= tb2X && mx <= tb2X + tbW && my >= tbY && my <= tbY + tbH;
            
            // The selected tab takes its accent color; the other one only shows a hover shade.
            RoundedUtil.drawRound(tb1X, tbY, tbW, tbH, 5, 2f, 
                qqLoginMode ? new Color(50, 130, 255, 210) : (h1 ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200)));
            fSmall.drawCenteredString("QQ账号", tb1X + tbW / 2f, tbY + (tbH - fSmall.getHeight()) / 2f,
                qqLoginMode ? ACCENT.getRGB() : DIM.getRGB());
            
            RoundedUtil.drawRound(tb2X, tbY, tbW, tbH, 5, 2f, 
                !qqLoginMode ? new Color(9, 187, 7, 210) : (h2 ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200)));
            fSmall.drawCenteredString("微信", tb2X + tbW / 2f, tbY + (tbH - fSmall.getHeight()) / 2f,
                !qqLoginMode ? ACCENT.getRGB() : DIM.getRGB());
        }

        // 网易云切换标签（扫码/手机号）
        if (isNetease) {
            float tbW = 60, tbH = 20, tbGap = 8;
            float tb1X = px + (pw - tbW * 2 - tbGap) / 2f;
            float tbY  = py + 36;
            float tb2X = tb1X + tbW + tbGap;
            
            boolean h1 = mx >= tb1X && mx <= tb1X + tbW && my >= tbY && my <= tbY + tbH;
            boolean h2 = mx >= tb2X && mx <= tb2X + tbW && my >= tbY && my <= tbY + tbH;
            
            RoundedUtil.drawRound(tb1X, tbY, tbW, tbH, 5, 2f, 
                !phoneLoginMode ? new Color(220, 60, 60, 210) : (h1 ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200)));
            fSmall.drawCenteredString("扫码", tb1X + tbW / 2f, tbY + (tbH - fSmall.getHeight()) / 2f,
                !phoneLoginMode ? ACCENT.getRGB() : DIM.getRGB());
            
            RoundedUtil.drawRound(tb2X, tbY, tbW, tbH, 5, 2f, 
                phoneLoginMode ? new Color(220, 60, 60, 210) : (h2 ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200)));
            fSmall.drawCenteredString("手机号", tb2X + tbW / 2f, tbY + (tbH - fSmall.getHeight()) / 2f,
                phoneLoginMode ? ACCENT.getRGB() : DIM.getRGB());
        }

        // Content starts 20 pixels lower when a tab row is drawn.
        float contentY = isQQ || isNetease ? py + 64 : py + 44;
        
        // 网易云手机号登录界面
        if (isNetease && phoneLoginMode) {
            // Returning here also skips the poll block below, so no QR polling happens while the
            // phone form is shown.
            renderPhoneLogin(px, contentY, pw, mx, my);
            return;
        }

        // 二维码/扫码登录界面
        renderQrLogin(px, contentY, pw, mx, my, isQQ, platform);

        // 轮询
        if (session != null && !fetching && status != QrLogin.SUCCESS && !phoneLoginMode &&
                System.currentTimeMillis() - lastPollMs > 2000L) {
            // Stamped before calling poll so later frames wait another two seconds; poll also
            // refuses to start while fetching is set.
            lastPollMs = System.currentTimeMillis();
            poll();
        }
    }

    private void renderQrLogin(float px, float contentY, float pw, int mx, int my, boolean isQQ, String platform) {
        // 二维码区域
        float qrSize = 160;
        // (240 - 160) / 2 = 40, so the code sits 40 pixels in from each side of the panel.
        float qrX = px + (pw - qrSize) / 2f;
        float qrY = contentY;
        // The backdrop extends 4 pixels past the code on each side and acts as its border.
        RoundedUtil.drawRound(qrX - 4, qrY - 4, qrSize + 8, qrSize + 8, 8, 2.2f, PANEL);

        boolean[][] m = this.matrix;
        // An expired or failed session hides any old matrix; method_25402 then treats a click
        // anywhere as a refresh, which is why the hint says to click.
        boolean dead = (status == QrLogin.EXPIRED || status == QrLogin.FAILED);
        if (m != null && !dead) {
            drawQr(m, qrX, qrY, qrSize);
        } else if (dead) {
            fStatus.drawCenteredString(status == QrLogin.EXPIRED ? "二维码已过期" : "登录失败",
                px + pw / 2f, qrY + qrSize / 2f - 7, RED_C.getRGB());
            fSmall.drawCenteredString("点击刷新", px + pw / 2f, qrY + qrSize / 2f + 10, DIM.getRGB());
        } else {
            fStatus.drawCenteredString("加载中…", px + pw / 2f, qrY + qrSize / 2f - 7, DIM.getRGB());
        }

        // 状态文字
        float statusY = qrY + qrSize + 16;
        // SCANNED is orange, SUCCESS green, EXPIRED and FAILED red, and WAITING or unknown codes
        // dim.
        int statusColor = switch (status) {
            case QrLogin.SCANNED -> ORANGE.getRGB();
            case QrLogin.SUCCESS -> GREEN.getRGB();
            case QrLogin.EXPIRED, QrLogin.FAILED -> RED_C.getRGB();
            default -> DIM.getRGB();
        };
        fStatus.drawCenteredString(statusMsg, px + pw / 2f, statusY, statusColor);

        // 提示文字
        String hint = isQQ ? (qqLoginMode ? "用QQ APP扫描上方二维码" : "用微信APP扫描上方二维码") : "用" + platform + "APP扫描上方二维码";
        // On the QQ provider the hint follows the selected tab; other providers name their own
        // app.
        fSmall.drawCenteredString(hint, px + pw / 2f, statusY + 22, DIM.getRGB());

        // 刷新按钮
        float btnX = px + pw / 2f - 30, btnY = statusY + 44;
        // The refresh button is 60x22, centered 44 below the status line; method_25402 checks the
        // same box.
        boolean btnHover = mx >= btnX && mx <= btnX + 60 && my >= btnY && my <= btnY + 22;
        RoundedUtil.drawRound(btnX, btnY, 60, 22, 6, 2.2f,
            btnHover ? new Color(50, 50, 70, 200) : new Color(35, 35, 50, 200));
        fSmall.drawCenteredString("刷新", btnX + 30, btnY + (22 - fSmall.getHeight()) / 2f, ACCENT.getRGB());
    }

    private void renderPhoneLogin(float px, float contentY, float pw, int mx, int my) {
        // Fields 200 wide are centered at px + 20, and the captcha row sits inputH + gap = 40
        // below the phone field.
        float inputW = 200, inputH = 28, gap = 12;
        float phoneX = px + (pw - inputW) / 2f;
        float phoneY = contentY + 10;
        
        float captchaX = phoneX;
        float captchaY = phoneY + inputH + gap;
        
        // 手机号输入框
        RoundedUtil.drawRound(phoneX, phoneY, inputW, inputH, 6, 2.2f, 
            phoneFocused ? new Color(50, 50, 70, 220) : PANEL);
        String phoneText = phoneInput.isEmpty() ? "请输入手机号" : phoneInput;
        int phoneColor = phoneInput.isEmpty() ? DIM.getRGB() : ACCENT.getRGB();
        fSmall.drawString(phoneText, phoneX + 8, phoneY + (inputH - fSmall.getHeight()) / 2f, phoneColor);

        // 验证码输入框 + 发送按钮
        float captchaInputW = 120;
        float sendBtnW = 75;
        
        RoundedUtil.drawRound(captchaX, captchaY, captchaInputW, inputH, 6, 2.2f, 
            !phoneFocused ? new Color(50, 50, 70, 220) : PANEL);
        String captchaText = captchaInput.isEmpty() ? "验证码" : captchaInput;
        int captchaColor = captchaInput.isEmpty() ? DIM.getRGB() : ACCENT.getRGB();
        fSmall.drawString(captchaText, captchaX + 8, captchaY + (inputH - fSmall.getHeight()) / 2f, captchaColor);
        
        // 发送按钮
        float sendBtnX = captchaX + captchaInputW + 5;
        // The send button starts 5 after the 120-wide captcha field and is 75 wide, so it ends at
        // px + 220, flush with the phone field.
        boolean sendHover = mx >= sendBtnX && mx <= sendBtnX + sendBtnW && my >= captchaY && my <= captchaY + inputH;
        // Sending stays locked for 60 seconds after a successful send.
        boolean canSend = !captchaSent || System.currentTimeMillis() - captchaSentTime > 60000L;
        RoundedUtil.drawRound(sendBtnX, captchaY, sendBtnW, inputH, 6, 2.2f,
            canSend ? (sendHover ? new Color(220, 60, 60, 220) : new Color(180, 50, 50, 200)) : new Color(80, 80, 80, 150));
        // Shows whole seconds left; for example, 15400 ms elapsed gives 60 - 15 = "45s".
        String sendText = captchaSent && !canSend ? (60 - (System.currentTimeMillis() - captchaSentTime) / 1000) + "s" : "发送";
        fSmall.drawCenteredString(sendText, sendBtnX + sendBtnW / 2f, captchaY + (inputH - fSmall.getHeight()) / 2f,
            canSend ? ACCENT.getRGB() : DIM.getRGB());

        // 登录按钮
        float loginBtnY = captchaY + inputH + gap + 8;
        // The login button is 80x28, centered 8 pixels further down than the row gap alone would
        // place it.
        float loginBtnW = 80, loginBtnH = 28;
        float loginBtnX = px + (pw - loginBtnW) / 2f;
        boolean loginHover = mx >= loginBtnX && mx <= loginBtnX + loginBtnW && my >= loginBtnY && my <= loginBtnY + loginBtnH;
        // Greyed out until both fields hold at least one digit; method_25402 and Enter use the
        // same check.
        boolean canLogin = !phoneInput.isEmpty() && !captchaInput.isEmpty();
        RoundedUtil.drawRound(loginBtnX, loginBtnY, loginBtnW, loginBtnH, 6, 2.2f,
            canLogin ? (loginHover ? new Color(220, 60, 60, 220) : new Color(180, 50, 50, 200)) : new Color(80, 80, 80, 150));
        fStatus.drawCenteredString("登录", loginBtnX + loginBtnW / 2f, loginBtnY + (loginBtnH - fStatus.getHeight()) / 2f,
            canLogin ? ACCENT.getRGB() : DIM.getRGB());

        // 状态文字
        float statusY = loginBtnY + loginBtnH + 12;
        // This view has no SCANNED or EXPIRED color because phone login only sets SUCCESS or
        // FAILED.
        int statusColor = switch (status) {
            case QrLogin.SUCCESS -> GREEN.getRGB();
            case QrLogin.FAILED -> RED_C.getRGB();
            default -> DIM.getRGB();
        };
        fSmall.drawCenteredString(statusMsg, px + pw / 2f, statusY, statusColor);
    }

    /**
     * Cell side is size divided by the row count and is used for both axes, so the matrix is
     * expected to be square; 25 rows in 160 pixels gives 6.4-pixel modules. True cells are drawn
     * black and false cells white.
     */
    private void drawQr(boolean[][] m, float x, float y, float size) {
        int cells = m.length;
        float cell = size / cells;
        for (int row = 0; row < cells; row++)
            for (int col = 0; col < cells; col++)
                RenderUtil.drawRect(x + col * cell, y + row * cell, cell, cell,
                    m[row][col] ? 0xFF000000 : 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mx, double my, int btn) {
        boolean isQQ = ProviderRegistry.active() instanceof QQMusicProvider;
        boolean isNetease = ProviderRegistry.active() instanceof NeteaseProvider;
        float pw = 240, ph = 320;
        float px = (field_22789 - pw) / 2f;
        float py = (field_22790 - ph) / 2f;

        // QQ/微信切换标签点击检测
        if (isQQ) {
            float tbW = 60, tbH = 20, tbGap = 8;
            float tb1X = px + (pw - tbW * 2 - tbGap) / 2f;
            float tbY  = py + 36;
            float tb2X = tb1X + tbW + tbGap;
            
            if (my >= tbY && my <= tbY + tbH) {
                // Clicking the tab that is already selected does nothing here and falls through to
                // the QR checks below. A real switch requests a new key because fetchNewKey passes
                // the new mode to the QQ provider.
                if (mx >= tb1X && mx <= tb1X + tbW && !qqLoginMode) {
                    qqLoginMode = true;
                    fetchNewKey();
                    return true;
                }
                if (mx >= tb2X && mx <= tb2X + tbW && qqLoginMode) {
                    qqLoginMode = false;
                    fetchNewKey();
                    return true;
                }
            }
        }

        // 网易云扫码/手机号切换标签点击检测
        if (isNetease) {
            float tbW = 60, tbH = 20, tbGap = 8;
            float tb1X = px + (pw - tbW * 2 - tbGap) / 2f;
            float tbY  = py + 36;
            float tb2X = tb1X + tbW + tbGap;
            
            if (my >= tbY && my <= tbY + tbH) {
                // Going back to scanning clears both inputs and captchaSent, which also lifts any
                // send cooldown, then loads a new code.
                if (mx >= tb1X && mx <= tb1X + tbW && phoneLoginMode) {
                    // 点击"扫码"按钮,切换到扫码模式
                    phoneLoginMode = false;
                    phoneInput = "";
                    captchaInput = "";
                    captchaSent = false;
                    statusMsg = "正在加载二维码…";
                    fetchNewKey();
                    return true;
                }
                if (mx >= tb2X && mx <= tb2X + tbW && !phoneLoginMode) {
                    // 点击"手机号"按钮,切换到手机号模式
                    phoneLoginMode = true;
                    statusMsg = "请输入手机号";
                    // 清理原有的二维码数据
                    session = null;
                    matrix = null;
                    return true;
                }
            }
        }

        float contentY = isQQ || isNetease ? py + 64 : py + 44;

        // 网易云手机号模式点击
        if (isNetease && phoneLoginMode) {
            float inputW = 200, inputH = 28, gap = 12;
            float phoneX = px + (pw - inputW) / 2f;
            float phoneY = contentY + 10;
            float captchaX = phoneX;
            float captchaY = phoneY + inputH + gap;
            
            // 手机号输入框点击
            if (mx >= phoneX && mx <= phoneX + inputW && my >= phoneY && my <= phoneY + inputH) {
                phoneFocused = true;
                return true;
            }
            
            // 验证码输入框点击
            float captchaInputW = 120;
            if (mx >= captchaX && mx <= captchaX + captchaInputW && my >= captchaY && my <= captchaY + inputH) {
                phoneFocused = false;
                return true;
            }
            
            // 发送按钮点击
            float sendBtnX = captchaX + captchaInputW + 5;
            float sendBtnW = 75;
            boolean canSend = !captchaSent || System.currentTimeMillis() - captchaSentTime > 60000L;
            if (mx >= sendBtnX && mx <= sendBtnX + sendBtnW && my >= captchaY && my <= captchaY + inputH) {
                // The button takes the click even when sending is on cooldown or no phone number
                // is typed.
                if (canSend && !phoneInput.isEmpty()) {
                    handleSendCaptcha();
                }
                return true;
            }
            
            // 登录按钮点击
            float loginBtnY = captchaY + inputH + gap + 8;
            float loginBtnW = 80, loginBtnH = 28;
            float loginBtnX = px + (pw - loginBtnW) / 2f;
            if (mx >= loginBtnX && mx <= loginBtnX + loginBtnW && my >= loginBtnY && my <= loginBtnY + loginBtnH) {
                boolean canLogin = !phoneInput.isEmpty() && !captchaInput.isEmpty();
                if (canLogin) {
                    handlePhoneLogin();
                }
                return true;
            }
            
            // Clicks anywhere else in phone mode are also taken.
            return true;
        }

        // 二维码模式点击检测
        float qrSize = 160;
        float qrY = contentY;
        float statusY = qrY + qrSize + 16;
        float btnX = px + pw / 2f - 30, btnY = statusY + 44;
        
        // Besides the button, any click while the code is expired or failed starts a new key
        // request.
        if ((mx >= btnX && mx <= btnX + 60 && my >= btnY && my <= btnY + 22) || status == QrLogin.EXPIRED || status == QrLogin.FAILED) {
            fetchNewKey();
        }
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Escape is handled before the phone-mode checks, so it calls method_25419 in every mode.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        
        boolean isNetease = ProviderRegistry.active() instanceof NeteaseProvider;
        if (isNetease && phoneLoginMode) {
            // Tab键切换输入框
            if (key == GLFW.GLFW_KEY_TAB) {
                // Tab flips focus between the two fields.
                phoneFocused = !phoneFocused;
                return true;
            }
            
            // 退格键
            if (key == GLFW.GLFW_KEY_BACKSPACE) {
                if (phoneFocused && !phoneInput.isEmpty()) {
                    // Backspace removes the last character of whichever field has focus; an empty
                    // field is left as is.
                    phoneInput = phoneInput.substring(0, phoneInput.length() - 1);
                } else if (!phoneFocused && !captchaInput.isEmpty()) {
                    captchaInput = captchaInput.substring(0, captchaInput.length() - 1);
                }
                return true;
            }
            
            // Enter键登录
            if (key == GLFW.GLFW_KEY_ENTER) {
                // Enter submits only when both fields are filled, the same condition as the login
                // button.
                if (!phoneInput.isEmpty() && !captchaInput.isEmpty()) {
                    handlePhoneLogin();
                }
                return true;
            }
        }
        
        // Other keys, and every key outside phone mode, go to the superclass.
        return super.method_25404(key, scan, mods);
    }

    @Override
    public boolean method_25400(char chr, int mods) {
        boolean isNetease = ProviderRegistry.active() instanceof NeteaseProvider;
        if (isNetease && phoneLoginMode) {
            // 只允许数字输入
            if (phoneFocused && phoneInput.length() < 11 && Character.isDigit(chr)) {
                phoneInput += chr;
                return true;
            }
            if (!phoneFocused && captchaInput.length() < 6 && Character.isDigit(chr)) {
                captchaInput += chr;
                return true;
            }
        }
        return super.method_25400(chr, mods);
    }

    @Override public boolean method_25421() { return false; }

    private void fetchNewKey() {
        // The new generation is captured, so completions of any earlier request see a different
        // keyGen and exit.
        int gen = ++keyGen;
        fetching = true;
        // Clears the old code and status at once so the panel shows the loading state until the
        // new key arrives.
        session = null; matrix = null; status = QrLogin.WAITING;
        statusMsg = "正在加载二维码…";
        
        // 如果是QQ平台,设置登录模式
        if (ProviderRegistry.active() instanceof QQMusicProvider qqp) {
            // The QQ provider is told the selected login method before beginQrLogin runs, so the
            // code it returns matches the tab.
            qqp.setLoginWithQQ(qqLoginMode);
        }
        
        // supplyAsync without an executor runs beginQrLogin on the common fork-join pool, so the
        // completions below run off the render thread.
        CompletableFuture.supplyAsync(() -> ProviderRegistry.active().beginQrLogin())
            .thenAccept(s -> {
                if (gen != keyGen) return;
                // On a missing session or content, status stays WAITING and session stays null, so
                // polling never starts; only the refresh button retries.
                if (s == null || s.qrContent() == null) {
                    statusMsg = "获取二维码失败，请检查网络";
                    fetching = false;
                    return;
                }
                this.session = s;
                this.matrix  = QrUtil.matrixOf(s.qrContent());
                if (ProviderRegistry.active() instanceof QQMusicProvider) {
                    statusMsg = qqLoginMode ? "请用 QQ APP 扫码" : "请用微信 APP 扫码";
                } else {
                    statusMsg = "请用 " + ProviderRegistry.active().displayName() + " APP 扫码";
                }
                // Resetting the timer here puts the first poll about two seconds after the code
                // appears.
                lastPollMs = System.currentTimeMillis();
                fetching = false;
            }).exceptionally(e -> {
                if (gen != keyGen) return null;
                statusMsg = "获取失败: " + e.getMessage();
                fetching = false;
                return null;
            });
    }

    private void poll() {
        // Uses a local copy so a refresh that clears session mid-request cannot change which
        // session is finished.
        QrLogin s = this.session;
        if (s == null || fetching) return;
        fetching = true;
        // Reads the current generation without bumping it, so a refresh during the poll makes its
        // result be ignored.
        int gen = keyGen;
        CompletableFuture.supplyAsync(s::poll)
            .thenAccept(code -> {
                if (gen != keyGen) return;
                fetching = false;
                status = code;
                // Unknown codes get the generic failure text, but status keeps the raw code, so
                // the code area is not marked dead for them.
                statusMsg = switch (code) {
                    case QrLogin.WAITING -> "等待扫码…";
                    case QrLogin.SCANNED -> "已扫码，请在手机上确认";
                    case QrLogin.SUCCESS -> "登录成功！";
                    case QrLogin.EXPIRED -> "二维码已过期，请刷新";
                    default -> "登录失败，请刷新重试";
                };
                if (code == QrLogin.SUCCESS) {
                    // On success the session is finished first; then onSuccess and
                    // method_1507(null) are queued through mc.execute, in that order.
                    s.finish();
                    Runnable cb = onSuccess;
                    var mc = class_310.method_1551();
                    if (cb != null) mc.execute(cb);
                    mc.execute(() -> mc.method_1507(null));
                }
                // Expiry drops the session and matrix, so polling stops until a refresh.
                if (code == QrLogin.EXPIRED) { this.session = null; this.matrix = null; }
            }).exceptionally(e -> {
                if (gen != keyGen) return null;
                // A poll that throws marks the login FAILED, which shows the dead state, and a
                // click anywhere then refreshes.
                fetching = false; status = QrLogin.FAILED;
                statusMsg = "轮询失败: " + e.getMessage();
                return null;
            });
    }
    
    private void handleSendCaptcha() {
        // Shares the fetching flag with QR requests, so a send is ignored while another request is
        // in flight.
        if (fetching || phoneInput.isEmpty()) return;
        fetching = true;
        statusMsg = "正在发送验证码...";
        
        NeteaseApi.sendCaptcha(phoneInput).thenAccept(success -> {
            fetching = false;
            if (success) {
                // The cooldown starts only after a successful send; a failed send can be retried
                // at once.
                captchaSent = true;
                captchaSentTime = System.currentTimeMillis();
                statusMsg = "验证码已发送";
            } else {
                statusMsg = "发送失败，请稍后重试";
            }
        }).exceptionally(e -> {
            fetching = false;
            statusMsg = "发送失败: " + e.getMessage();
            return null;
        });
    }
    
    private void handlePhoneLogin() {
        // Assumes a non-empty phone number and code; callers check both, and this guard checks
        // again.
        if (fetching || phoneInput.isEmpty() || captchaInput.isEmpty()) return;
        fetching = true;
        statusMsg = "正在登录...";
        
        NeteaseApi.loginWithCaptcha(phoneInput, captchaInput).thenAccept(success -> {
            fetching = false;
            if (success) {
                status = QrLogin.SUCCESS;
                statusMsg = "登录成功！";
                
                // 保存会话
                var sessionFile = new File(class_310.method_1551().field_1697, "netease_session.json");
                NeteaseApi.saveSession(sessionFile);
                
                // 刷新我喜欢的音乐
                if (ProviderRegistry.active() instanceof NeteaseProvider np) {
                    np.refreshLiked();
                }
                
                // 回调
                Runnable cb = onSuccess;
                var mc = class_310.method_1551();
                if (cb != null) mc.execute(cb);
                mc.execute(() -> mc.method_1507(null));
            } else {
                // 登录失败不跳转界面,只显示错误消息,支持重试
                status = QrLogin.FAILED;
                statusMsg = "登录失败，请检查验证码";
            }
        }).exceptionally(e -> {
            // An exception counts as a failed login, so the form stays open for another try, like
            // the false result above.
            fetching = false;
            status = QrLogin.FAILED;
            statusMsg = "登录失败: " + e.getMessage();
            return null;
        });
    }
}
