/*
 * Runs the playback screen for one title. It asks the engine for episode groups, picks the resume
 * episode from saved progress, resolves that episode's play addresses (ordering several candidates
 * by measured speed), and builds an ExoPlayer media source over an OkHttp data source, optionally
 * wrapped by the shared playback cache. A once-per-second ticker on the main-thread handler
 * refreshes the seek bar. On every fifth tick it also saves progress, prefetches upcoming
 * segments, reports buffer levels to the adaptive-quality helper and preloads the next episode.
 * Player errors climb a fixed ladder: a single-connection retry, two delayed network retries, a
 * cache-bypassing re-resolve, the fallback addresses, and finally a tap-to-retry message. Overlay
 * controls, gestures, fullscreen reparenting, picture-in-picture and the audio-only service all
 * share the same player, episode index and URL fields.
 */
package com.zenrelin.player.ui;

import android.app.PictureInPictureParams;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrelin.player.App;
import com.zenrelin.player.R;
import com.zenrelin.player.core.AdaptiveQuality;
import com.zenrelin.player.core.AudioPlayService;
import com.zenrelin.player.core.Engine;
import com.zenrelin.player.core.Http;
import com.zenrelin.player.core.J;
import com.zenrelin.player.core.LineProbe;
import com.zenrelin.player.core.Log;
import com.zenrelin.player.core.Models;
import com.zenrelin.player.core.OfflineDownloader;
import com.zenrelin.player.core.OfflineStore;
import com.zenrelin.player.core.OkHttpDataSource;
import com.zenrelin.player.core.PlaybackCache;
import com.zenrelin.player.core.PlaybackPrefs;
import com.zenrelin.player.core.SegmentPrefetcher;
import com.zenrelin.player.core.Source;
import com.zenrelin.player.core.StreamResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 播放页：Media3 / ExoPlayer 接 m3u8。
 *  - 自动：读进度 → 解析剧集 → 解析播放地址 → 播放
 *  - 控制层：透明叠加可手动唤起/自动隐藏；中央播放·暂停、底部进度条拖动、顶栏信息
 *  - 手势：横向滑动拖动进度；左侧上下滑调亮度 / 右侧上下滑调音量；双击暂停/±10s
 *  - 换集：底部网格；自动连播下一集；切换剧集自动保存上一集进度并跳到续播点
 *  - 失败：切备用线路；全失败 点屏重试
 */
public class PlayerActivity extends AppCompatActivity {

    /**
     * The speed button steps through this array in order, not by size: 2x is followed by 0.75x,
     * then 0.5x, then back to 1x. If a stored speed matches no entry within 0.01, the lookup keeps
     * index 0, so the next press gives 1.25x.
     */
    private static final float[] SPEEDS = {1f, 1.25f, 1.5f, 2f, 0.75f, 0.5f};
    /**
     * RATIOS and RATIO_NAMES are parallel arrays read with the same ratioIdx. They must keep the
     * same length and order, or the button label and the applied resize mode drift apart.
     */
    private static final int[]   RATIOS = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL};
    private static final String[] RATIO_NAMES = {"适应", "裁剪", "铺满"};
    /**
     * Delay in milliseconds before autoHide runs. resetAutoHide only schedules it while the player
     * is actually playing, so paused controls stay on screen.
     */
    private static final long CTRL_TIMEOUT = 3800;

    // intent
    private String vodId = "", vodName = "", vodPic = "", remarks = "";
    /**
     * Card JSON passed to the source's getTracks call. onCreate falls back to an empty object and
     * adds an "id" key when needed.
     */
    private JsonObject cardExt = new JsonObject();
    private Source source;
    private Engine engine;

    // player
    private ExoPlayer player;
    private StreamResolver resolver;
    private DefaultTrackSelector trackSelector;
    /**
     * Adaptive-quality helper bound to the same trackSelector. It is fed rebuffer events from the
     * state listener and stable buffer levels from the ticker.
     */
    private AdaptiveQuality abr;
    private AudioManager audio;
    /**
     * Built lazily on the first prepareCurrent from the engine's client. Later episodes, retries
     * and fallback lines all reuse this one instance.
     */
    private OkHttpClient playClient;

    // 听视频模式：禁用视频轨，只保留音频轨
    private boolean audioOnly;

    // 诊断统计
    private long diagStartAt, diagReadyAt;
    /**
     * Summed from every onDroppedVideoFrames callback. prepareCurrent resets only the start and
     * ready timestamps, so this count keeps growing across episodes for the activity's lifetime.
     */
    private int diagDropped;
    /**
     * Human-readable line summary shown in the diagnostics dialog. prepareCurrent rewrites it from
     * the candidate count.
     */
    private String diagLine = "-";

    // views
    private View content, scroll, gestureLayer, controlsRoot, infoBox;
    private ViewGroup playerBox, fullscreenBox;
    private View playerStage;
    private PlayerView playerView;
    private TextView tvTitle, tvMsg, tvHud, tvPos, tvDur, tvName, tvMeta, tvCount, tvResume, tvRemarks, tvEpState;
    private LinearLayout groupsBox;
    private RecyclerView epsGrid;
    private EpisodeAdapter epAdapter;
    private SeekBar seek;
    private ImageButton btnPlay, btnFullscreen;
    private Button btnSpeed, btnRatio, btnCache;

    // state
    private final List<Models.Group> groups = new ArrayList<>();
    /**
     * Candidate play addresses for the current episode, replaced whenever playCurrent resolves an
     * episode. urlIndex selects the one in use, and the error handler advances it to fall back to
     * the next line.
     */
    private List<String> urls = new ArrayList<>();
    /**
     * Request headers from the play result, injected into every playback request. prepareCurrent
     * treats null as no headers and serialises "{}" for offline caching.
     */
    private Map<String, String> headers;
    private int groupIndex, epIndex, urlIndex;
    /**
     * While dragging is true, refreshProgress leaves the seek bar alone and hideControls refuses
     * to hide the overlay.
     */
    private boolean fullscreen = false, controlsVisible = false, dragging = false;
    private float speed = 1f;
    private int ratioIdx = 0;
    /**
     * Set by resumeEpisode, and cleared to 0 when the user picks another episode or group.
     * prepareCurrent seeks to it and clears it; while it is non-zero, the intro skip is not
     * applied.
     */
    private long pendingSeekMs; // 续播用

    /**
     * Every delayed UI task runs on this main-looper handler: the ticker, control auto-hide, HUD
     * hiding, error retries and slow hints. onDestroy removes all of them at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable autoHide = this::hideControls;
    /**
     * Started once from onCreate, this ticker reposts itself every 1000 ms until onDestroy clears
     * the handler.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            refreshProgress();
            // tick counts ticker runs, so this branch fires on runs 5, 10, 15 and so on, roughly
            // every five seconds.
            if (++tick % 5 == 0) {
                saveProgress(); // 每 ~5s 存一次进度
                // 区段预热：缓冲充足时后台预热当前位置之后的区段
                try {
                    // Prefetch runs only while playback is ready, actually playing and more than
                    // 12 s is buffered. It starts at segment offset 0, allows up to 3 jobs and is
                    // marked non-urgent.
                    if (player != null && player.isPlaying() && player.getPlaybackState() == Player.STATE_READY
                            && player.getTotalBufferedDuration() > 12000) {
                        prefetchAround(player.getCurrentPosition(), 0, 3, false);
                    }
                    // 自适应码率：上报稳定播放时的缓冲量
                    if (player != null && abr != null) {
                        // Sends the current buffered duration and wall-clock time every five
                        // seconds, whatever the playback state. AdaptiveQuality decides what
                        // counts as stable.
                        abr.onStable(player.getTotalBufferedDuration(), System.currentTimeMillis());
                    }
                    preloadNextIfNeeded();
                } catch (Throwable ignored) {}
            }
            // The repost sits after the try block, so a failure inside the five-second work cannot
            // skip scheduling the next tick.
            handler.postDelayed(this, 1000);
        }
    };
    private int tick;
    /**
     * Time and x-position of the previous single tap, used by handleTap to detect a double tap.
     * lastTapTime is reset to 0 after a double tap, so a third quick tap starts a new pair.
     */
    private long lastTapTime;
    private float lastTapX;

    // gesture
    private float downX, downY, startBrightness, startY;
    /**
     * 15 is only the starting value. setupGestures replaces it with the music stream's real
     * maximum when an AudioManager is available.
     */
    private int startVolume, maxVolume = 15;

    // ===== 下一集预加载 =====
    private boolean nextPreloaded;
    /**
     * Context from the last prepareCurrent, reused by preloadNextIfNeeded. lastCache is null when
     * that start bypassed the cache, which disables next-episode preloading.
     */
    private SimpleCache lastCache;
    private DataSource.Factory lastHttpFactory;
    private String lastPlaylistPath;
    /** 当前播放的原始地址（手动缓存时写入下载队列） */
    private String currentRawUrl = "";
    /** 当前播放请求头（JSON） */
    private String currentHeadersJson = "{}";
    /** 容器解析失败后本次起播关闭双连接（用一次即清） */
    private boolean noDualRange;
    /** 本次起播出过错；网络恢复回调只在此时重连 */
    private volatile boolean hasPlaybackError;

    // ===== 网络断流重试 =====
    // 网络类错误 → 自动重试起播，最多 2 次，再重新解析地址。
    private int netRetries;
    /**
     * Kept so unregisterNetworkRetry can remove the exact callback instance in onDestroy.
     */
    private ConnectivityManager.NetworkCallback netCallback;

    /**
     * Call order matters here. bindViews must come first because setupPlayer attaches the player
     * to playerView, setupControls and setupGestures use both, and playback starts only after all
     * listeners are in place. An unknown source key finishes the activity before any view is
     * bound.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // 播放时保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        engine = App.engine();
        // The resolver caches its work under the app cache directory; ad skipping is read once at
        // creation.
        resolver = new StreamResolver(engine.http(), getCacheDir());
        resolver.setStripAds(PlaybackPrefs.adSkip(this)); // 广告跳过：读设置
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);

        source = engine.sources().byKey(getIntent().getStringExtra("source"));
        if (source == null) { Ui.toast(this, "该源已被删除"); finish(); return; }
        String cardJson = getIntent().getStringExtra("card");
        // A null parse result becomes an empty object, so getTracks and the id fix-up below always
        // have an object to work on.
        cardExt = J.parseObj(cardJson); if (cardExt == null) cardExt = new JsonObject();
        vodId = J.first(cardExt, "id", "vod_id");
        // When vodId is non-empty but the card lacks an "id" key, the value is copied under "id".
        // The card sent to getTracks then carries it under that key.
        if (!vodId.isEmpty() && !cardExt.has("id")) cardExt.addProperty("id", vodId);
        // String.valueOf on a missing extra yields the four-character text "null", not an empty
        // string. A missing name therefore passes the isEmpty checks used for the title.
        vodName = String.valueOf(getIntent().getStringExtra("name"));
        vodPic = String.valueOf(getIntent().getStringExtra("pic"));
        remarks = String.valueOf(getIntent().getStringExtra("remarks"));

        bindViews();
        setupPlayer();
        setupControls();
        setupGestures();
        renderInfo();
        registerNetworkRetry();

        // 离线缓存：有 offlineId 则播本地文件，不走网络
        String offlineId = getIntent().getStringExtra("offlineId");
        // An offline id plays a downloaded file directly and skips track loading. Groups stay
        // empty, so episode switching, progress saving and preloading all return early.
        if (offlineId != null && !offlineId.isEmpty()) {
            playOffline(offlineId);
        } else {
            loadTracks();
        }
        // The ticker starts on both paths, about one second after creation.
        handler.postDelayed(ticker, 1000);
    }

    private void bindViews() {
        playerView = findViewById(R.id.player_view);
        playerStage = findViewById(R.id.player_stage);
        playerBox = findViewById(R.id.player_box);
        fullscreenBox = findViewById(R.id.fullscreen_box);
        scroll = findViewById(R.id.scroll);
        content = findViewById(R.id.content);
        infoBox = findViewById(R.id.info_box);
        controlsRoot = findViewById(R.id.controls_root);
        gestureLayer = findViewById(R.id.gesture_layer);

        tvTitle = findViewById(R.id.p_title);
        // 长按播放器顶部标题弹出「播放诊断」面板
        tvTitle.setOnLongClickListener(v -> { showDiagnostics(); return true; });
        tvMsg = findViewById(R.id.p_msg);
        tvHud = findViewById(R.id.hud);
        tvPos = findViewById(R.id.p_pos);
        tvDur = findViewById(R.id.p_dur);
        tvName = findViewById(R.id.p_name);
        tvMeta = findViewById(R.id.p_meta);
        tvCount = findViewById(R.id.p_count);
        tvResume = findViewById(R.id.p_resume);
        tvRemarks = findViewById(R.id.p_remarks);
        tvEpState = findViewById(R.id.p_ep_state);
        groupsBox = findViewById(R.id.p_groups);
        epsGrid = findViewById(R.id.p_eps);
        seek = findViewById(R.id.p_seek);
        btnPlay = findViewById(R.id.btn_play);
        btnFullscreen = findViewById(R.id.p_fullscreen);
        btnSpeed = findViewById(R.id.btn_speed);
        btnRatio = findViewById(R.id.btn_ratio);

        // 手动缓存当前集
        btnCache = findViewById(R.id.p_cache);
        // The cache buttons are null-checked, so the layout may omit either one.
        if (btnCache != null) btnCache.setOnClickListener(v -> cacheCurrent());
        // 缓存整季：把当前组全部未缓存集加入下载队列
        Button btnCacheAll = findViewById(R.id.p_cache_all);
        if (btnCacheAll != null) btnCacheAll.setOnClickListener(v -> cacheSeason());

        // Tapping the message reloads the whole episode list and replays from the resume point,
        // not just the current line.
        tvMsg.setOnClickListener(v -> loadTracks()); // 失败后点屏重试

        // Five columns per row in the episode grid.
        epsGrid.setLayoutManager(new GridLayoutManager(this, 5));
        // Tapping the episode already playing calls playCurrent without saving, which re-resolves
        // its address. Any pendingSeekMs is kept in that case. Any other episode saves the old
        // one's progress first and clears pendingSeekMs, so it starts at 0 or the intro-skip
        // point.
        epAdapter = new EpisodeAdapter((position, t) -> {
            if (position == epIndex) { playCurrent(); return; }
            saveProgress(); epIndex = position; pendingSeekMs = 0; playCurrent();
            if (epAdapter != null) epAdapter.setPlaying(position);
            updateEpState();
            updateAudioService();
        });
        epsGrid.setAdapter(epAdapter);
    }

    private void setupPlayer() {
        // Four durations in DefaultLoadControl order: minimum buffer, maximum buffer, buffer
        // needed to start and buffer needed after a rebuffer. Time limits take priority over
        // byte-size limits.
        int[] buf = PlaybackPrefs.bufferDurations(PlaybackPrefs.bufferPreset(this));
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(buf[0], buf[1], buf[2], buf[3])
                .setPrioritizeTimeOverSizeThresholds(true).build();
        trackSelector = new DefaultTrackSelector(this);

        // 最高清晰度上限：选轨时限制最大视频码率。0=自动不限。
        int capKbps = PlaybackPrefs.maxBitrateKbps(PlaybackPrefs.qualityCap(this));
        // The preference is in kbps and ExoPlayer wants bits per second, e.g. 2000 kbps becomes
        // 2,000,000. These parameters are built fresh from the context, replacing the selector's
        // defaults.
        if (capKbps > 0) {
            trackSelector.setParameters(new TrackSelectionParameters.Builder(this).setMaxVideoBitrate(capKbps * 1000).build());
        }

        // 主解码器失败时回退到其它解码器
        DefaultRenderersFactory renderersFactory =
                new DefaultRenderersFactory(this).setEnableDecoderFallback(true);
        // 自适应码率：卡顿降档、稳定后升档
        abr = new AdaptiveQuality(this, trackSelector);

        // The player is built with the fallback-enabled renderers, the load control above and the
        // shared track selector, which applyAudioOnly and AdaptiveQuality later adjust.
        player = new ExoPlayer.Builder(this, renderersFactory).setLoadControl(lc).setTrackSelector(trackSelector).build();
        // 诊断：累计丢帧
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override public void onDroppedVideoFrames(AnalyticsListener.EventTime eventTime, int droppedFrames, long elapsedMs) {
                diagDropped += droppedFrames;
            }
        });
        playerView.setPlayer(player);
        // The built-in controller is turned off because the overlay in controls_root drives the
        // player. Keeping content on reset holds the last frame visible between stop and the next
        // prepare.
        playerView.setUseController(false); // 用自绘控制层
        playerView.setKeepContentOnPlayerReset(true);

        // 恢复倍速 / 画面比例
        speed = PlaybackPrefs.speed(this);
        ratioIdx = PlaybackPrefs.resizeMode(this);
        if (btnSpeed != null) btnSpeed.setText(String.format(Locale.US, "%.2fx", speed));
        // The stored index is clamped into array bounds only for display and the resize mode, e.g.
        // a stored 5 shows index 2. ratioIdx itself keeps 5, so the next button press computes
        // (5+1)%3 = 0.
        if (btnRatio != null) btnRatio.setText(RATIO_NAMES[Math.max(0, Math.min(RATIO_NAMES.length - 1, ratioIdx))]);
        playerView.setResizeMode(RATIOS[Math.max(0, Math.min(RATIOS.length - 1, ratioIdx))]);

        // Mode 1 snaps seeks to the nearest sync frame: faster to resume, but not exact.
        if (PlaybackPrefs.seekMode(this) == 1) {
            player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        }

        // The true flag lets ExoPlayer manage audio focus, pausing or ducking when another app
        // takes it.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Progress is saved before anything else, so the finished episode is recorded near
                // its end. playNext returns false on the last episode of the group and shows its
                // own toast.
                if (state == Player.STATE_ENDED) {
                    saveProgress();
                    if (!PlaybackPrefs.autoNext(PlayerActivity.this)) { showMsg("播放结束（已关闭自动连播）"); showControls(); return; }
                    if (!playNext()) { showMsg("播放结束"); showControls(); }
                } else if (state == Player.STATE_READY) {
                    // Reaching READY counts as recovery: the retry counter and the error flag both
                    // reset, so later failures get a fresh two network retries.
                    netRetries = 0; // 恢复正常播放，重置网络重试计数
                    hasPlaybackError = false; // 已正常就绪 → 恢复回调不再重试
                    // diagReadyAt is zeroed in prepareCurrent, so only the first READY after each
                    // start sets it.
                    if (diagReadyAt == 0) diagReadyAt = System.currentTimeMillis(); // 诊断：记录首次就绪
                    hideMsg();
                    if (tvDur != null) tvDur.setText(Progress.timeText(Math.max(0, player.getDuration())));
                }
                // 自适应：重缓冲 → 降一档（起播后首次就绪前的缓冲不算）
                if (state == Player.STATE_BUFFERING && diagReadyAt > 0 && abr != null) abr.onRebuffer();
                // 卡顿时停后台预热，把带宽让给主缓冲
                if (state == Player.STATE_BUFFERING && diagReadyAt > 0) SegmentPrefetcher.stop();
                // The buffering spinner and play icon are refreshed on every state change,
                // including ENDED and IDLE.
                updateBuffering();
                updatePlayIcon();
            }
            // 拖动进度跳转 → 稍等后预热跳点后的几个区段
            @Override public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK && player != null) {
                    // The 250 ms delay lets the seek settle. The position is read when the task
                    // runs, and prefetch starts one segment after it with up to 2 urgent jobs.
                    handler.postDelayed(() -> prefetchAround(player.getCurrentPosition(), 1, 2, true), 250);
                }
            }
            @Override public void onVideoSizeChanged(VideoSize size) { // 拿到实际分辨率后按比例调整播放盒
                // Zero or missing sizes, as in audio-only playback, are ignored, so the last known
                // ratio stays in effect.
                if (size != null && size.width > 0 && size.height > 0) {
                    videoW = size.width; videoH = size.height;
                    applyVideoAspect();
                }
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                updateAudioService(); // 听视频常驻通知跟随播放态
                updatePlayIcon(); updateBuffering(); }
            @Override public void onIsLoadingChanged(boolean isLoading) { updateBuffering(); }
            // Errors are handled in a fixed order and the first matching branch returns: malformed
            // container, then network with retries left, then network with retries exhausted, then
            // any other error, which falls back to the next line.
            @Override public void onPlayerError(PlaybackException error) {
                hasPlaybackError = true;
                Log.e("player", "播放错误: " + error.getErrorCodeName() + " " + error.getMessage());
                // 容器解析失败：关闭双连接重试一次，只试一轮。
                if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED && !noDualRangeRetried) {
                    noDualRangeRetried = true;
                    noDualRange = true;
                    SegmentPrefetcher.stop(); // 停掉后台预热
                    showMsg("视频流解析失败，正在用单连接重试…");
                    // The isFinishing and isDestroyed checks stop a retry from preparing a player
                    // already released in onDestroy.
                    handler.postDelayed(() -> {
                        try { if (!isFinishing() && !isDestroyed()) prepareCurrent(); } catch (Throwable ignored) {}
                    }, 500);
                    return;
                }
                // 网络类错误 → 自动重试起播，最多 2 次
                if (isNetworkError(error) && netRetries < 2) {
                    netRetries++;
                    SegmentPrefetcher.stop();
                    showMsg("网络连接异常，正在重试（" + netRetries + "/2）…");
                    handler.postDelayed(() -> {
                        try { if (!isFinishing() && !isDestroyed()) prepareCurrent(); } catch (Throwable ignored) {}
                    }, 1200L * netRetries); // 递增延迟：1.2s / 2.4s
                    return;
                }
                // 网络重试用尽仍失败 → 下次起播绕开缓存层，并重新解析播放地址
                if (isNetworkError(error)) {
                    netRetries = 0;
                    noCacheRetry = true;   // 本次起播绕过 CacheDataSource（纯网络）
                    showMsg("连接中断，正在重新解析地址…");
                    handler.postDelayed(() -> {
                        if (!isFinishing() && !isDestroyed()) playCurrent();
                    }, 800);
                    return;
                }
                // 自动切下一条备用地址，耗尽才让用户操作
                if (urlIndex + 1 < urls.size()) { urlIndex++; Log.d("player", "切换备用线路 " + (urlIndex + 1) + "/" + urls.size()); prepareCurrent(); }
                else { showMsg("播放失败：" + friendly(error) + "\n\n点这里重试，或在下方换一集/换线路"); showControls(); }
            }
        });
    }

    /**
     * Wires the overlay buttons and the seek bar to the player built in setupPlayer.
     */
    private void setupControls() {
        findViewById(R.id.btn_back).setOnClickListener(v -> onBackPressed());
        btnPlay.setOnClickListener(v -> togglePlay());
        btnFullscreen.setOnClickListener(v -> setFullscreen(!fullscreen));
        findViewById(R.id.p_audio).setOnClickListener(v -> toggleAudioOnly());
        View btnPip = findViewById(R.id.p_pip);
        if (btnPip != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The picture-in-picture button is wired only on API 26 and above; older devices
                // hide it.
                btnPip.setOnClickListener(v -> enterPip());
            } else {
                btnPip.setVisibility(View.GONE); // 低版本不支持画中画
            }
        }

        btnSpeed.setOnClickListener(v -> {
            // The tolerance match finds the current speed's index. A speed not in SPEEDS leaves i
            // at 0.
            int i = 0; for (int k = 0; k < SPEEDS.length; k++) if (Math.abs(SPEEDS[k] - speed) < 0.01f) i = k;
            speed = SPEEDS[(i + 1) % SPEEDS.length];
            // The new speed applies immediately and is saved. prepareCurrent reapplies it for
            // every later source.
            player.setPlaybackParameters(new PlaybackParameters(speed));
            btnSpeed.setText(String.format(Locale.US, "%.2fx", speed));
            PlaybackPrefs.setSpeed(this, speed);
            toast("倍速 " + String.format(Locale.US, "%.2f", speed) + "x"); resetAutoHide();
        });
        btnRatio.setOnClickListener(v -> {
            // The index wraps with modulo, so it cycles fit, zoom, fill and back.
            ratioIdx = (ratioIdx + 1) % RATIOS.length;
            playerView.setResizeMode(RATIOS[ratioIdx]);
            btnRatio.setText(RATIO_NAMES[ratioIdx]);
            PlaybackPrefs.setResizeMode(this, ratioIdx);
            toast("画面：" + RATIO_NAMES[ratioIdx]); resetAutoHide();
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                if (!fromUser) return;
                // Progress is treated as per-mille of the duration while dragging; only the time
                // label moves, and no seek happens yet. For example, duration 3,600,000 ms and
                // progress 250 show 15:00.
                long dur = player.getDuration(); if (dur > 0) tvPos.setText(Progress.timeText(dur * p / 1000L));
            }
            public void onStartTrackingTouch(SeekBar sb) { dragging = true; handler.removeCallbacks(autoHide); }
            // The seek happens once, on release, and only when the duration is known (positive).
            public void onStopTrackingTouch(SeekBar sb) { dragging = false; long dur = player.getDuration(); if (dur > 0) player.seekTo(dur * sb.getProgress() / 1000L); resetAutoHide(); }
        });
    }

    // ===== gestures =====
    private int mode; // 0 none,1 volbr,2 seek
    /**
     * The gesture layer's touch listener decides once per gesture, after 26 px of movement,
     * between a vertical adjust (mode 1) and a horizontal seek (mode 2). A small movement ending
     * in lift is treated as a tap.
     */
    private void setupGestures() {
        maxVolume = audio == null ? 15 : audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        gestureLayer.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Both downY and startY are taken from the press. Vertical adjustments are
                    // measured from startY, while the axis decision uses downY.
                    downX = e.getX(); startY = downY = e.getY(); mode = 0;
                    startVolume = audio != null ? audio.getStreamVolume(AudioManager.STREAM_MUSIC) : 0;
                    // A negative window brightness means the window follows the system setting.
                    // 0.5 is used as the starting point in that case.
                    startBrightness = getWindow().getAttributes().screenBrightness; if (startBrightness < 0) startBrightness = 0.5f;
                    // The position is captured at press time, and captured again once a horizontal
                    // seek is recognised.
                    seekBaseMs = player.getCurrentPosition();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getX() - downX, dy = e.getY() - downY;
                    // The axis is chosen only once. Equal movement on both axes counts as
                    // vertical.
                    if (mode == 0 && (Math.abs(dx) > 26 || Math.abs(dy) > 26)) {
                        mode = Math.abs(dy) >= Math.abs(dx) ? 1 : 2;
                        if (mode == 2) seekBaseMs = player.getCurrentPosition();
                    }
                    if (mode == 1) {
                        // Upward movement is positive. The 1.4 gain means a swipe over about 71%
                        // of the layer's height spans the full range, e.g. height 1000 and 500 px
                        // up gives frac 0.7.
                        float frac = (startY - e.getY()) / Math.max(1, gestureLayer.getHeight()) * 1.4f;
                        if (e.getX() < gestureLayer.getWidth() / 2f) {
                            // The left half controls window brightness, which never goes below 5%.
                            // The right half controls music volume.
                            float b = clamp(startBrightness + frac, 0.05f, 1f);
                            WindowManager.LayoutParams lp = getWindow().getAttributes(); lp.screenBrightness = b; getWindow().setAttributes(lp);
                            showHud("亮度 " + Math.round(b * 100) + "%");
                        } else if (audio != null) {
                            // Volume moves proportionally to the stream maximum, and the int cast
                            // truncates: max 15 with frac 0.7 adds 10.5, so from 3 the level
                            // becomes 13.
                            int vol = (int) clamp(startVolume + frac * maxVolume, 0, maxVolume);
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
                            showHud("音量 " + Math.round(vol * 100f / Math.max(1, maxVolume)) + "%");
                        }
                    } else if (mode == 2) {
                        long dur = player.getDuration();
                        // A full-width swipe spans the whole duration. For width 1000, dx 100 and
                        // duration 3,600,000 ms, the delta is 360,000 ms (6 minutes). During the
                        // move only the HUD changes.
                        long delta = (long) ((dx / Math.max(1, gestureLayer.getWidth())) * Math.max(1, dur));
                        long target = clampLong(seekBaseMs + delta, 0, Math.max(0, dur));
                        showHud((delta >= 0 ? "快进 ⏩ " : "快退 ⏪ ") + Progress.timeText(target) + " / " + Progress.timeText(Math.max(0, dur)));
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    if (mode == 2) {
                        long dur = player.getDuration();
                        long delta = (long) (((e.getX() - downX) / Math.max(1, gestureLayer.getWidth())) * Math.max(1, dur));
                        // On release, the delta is recomputed from the final x. Swipes under 1.5 s
                        // of media time are dropped, and the target is clamped to the range from 0
                        // to the duration.
                        if (Math.abs(delta) > 1500) player.seekTo(clampLong(seekBaseMs + delta, 0, Math.max(0, dur)));
                        hideHud();
                    } else if (mode == 1) hideHud();
                    else {
                        // tap
                        float dx = Math.abs(e.getX() - downX), dy = Math.abs(e.getY() - downY);
                        // A total movement under 24 px counts as a tap.
                        if (dx + dy < 24) handleTap(e.getX());
                    }
                    mode = 0; return true;
            }
            return false;
        });
    }
    private long seekBaseMs;

    private final Runnable hideHudRunnable = this::hideHud;
    /**
     * A second tap within 320 ms and 140 px of the first counts as a double tap. The left 35%
     * seeks back, the right 35% seeks forward and the middle toggles play. The first tap of the
     * pair has already toggled the controls.
     */
    private void handleTap(float x) {
        long now = System.currentTimeMillis();
        if (now - lastTapTime < 320 && Math.abs(x - lastTapX) < 140) {
            // double tap
            float w = gestureLayer.getWidth();
            if (x < w * 0.35f) { seekBy(-10_000); showHud("⏪ 10 秒"); }
            else if (x > w * 0.65f) { seekBy(10_000); showHud("⏩ 10 秒"); }
            else { togglePlay(); }
            // Any pending HUD hide is replaced, so the double-tap message stays visible for 700
            // ms.
            handler.removeCallbacks(hideHudRunnable); handler.postDelayed(hideHudRunnable, 700);
            lastTapTime = 0;
        } else {
            lastTapTime = now; lastTapX = x;
            if (controlsVisible) hideControls(); else showControls();
        }
    }

    // ===== data flow =====
    private void loadTracks() {
        // Loads episode groups through the engine's getTracks call. The success callback rebuilds
        // the chips and grid, picks the resume episode and starts playback.
        showMsg("正在获取剧集…");
        engine.run(() -> engine.call(source, "getTracks", cardExt),
                groupsJson -> {
                    groups.clear(); groups.addAll(Models.groups(groupsJson));
                    // Only the first group is checked for tracks; an empty list there stops before
                    // any index is used.
                    if (groups.isEmpty() || groups.get(0).tracks.isEmpty()) { showMsg("没有获取到剧集（换个源或稍后重试）"); return; }
                    // groupIndex is reset to 0 before resumeEpisode, so the saved episode is
                    // looked up only in the first group.
                    groupIndex = 0; buildGroups();
                    epIndex = resumeEpisode();
                    if (epAdapter != null) epAdapter.setPlaying(epIndex);
                    updateEpState();
                    playCurrent();
                }, e -> { Log.e("player", "获取剧集失败: " + String.valueOf(e)); showMsg("获取剧集失败：" + Ui.friendly(String.valueOf(e))); });
    }

    /**
     * Returns the index of the track whose name matches the saved one in the current group, or 0.
     * The resume position is set even when the name is not found, so it then applies to episode 0.
     */
    private int resumeEpisode() {
        JsonObject p = Progress.get(this, source == null ? "" : source.key(), vodId);
        if (p == null) return 0;
        String track = J.str(p, "track", "");
        long pos = J.l(p, "pos"), dur = J.l(p, "dur");
        // Resume only past 10 s and before the last 5%. With duration 2,400,000 ms, a saved
        // position of 2,300,000 is beyond 2,280,000 and starts over. An unknown duration (0 or
        // less) still allows resuming.
        if (pos > 10_000 && (dur <= 0 || pos < dur * 0.95)) {
            tvResume.setVisibility(View.VISIBLE); tvResume.setText("上次看到 " + Progress.timeText(pos));
            pendingSeekMs = pos;
        } else tvResume.setVisibility(View.GONE);
        Models.Group g = groups.get(groupIndex);
        for (int i = 0; track != null && !track.isEmpty() && i < g.tracks.size(); i++) if (track.equals(g.tracks.get(i).name)) return i;
        return 0;
    }

    private void buildGroups() {
        groupsBox.removeAllViews();
        // With a single group the chip row is hidden and only the grid is filled.
        if (groups.size() <= 1) { groupsBox.setVisibility(View.GONE); epAdapter.submit(groups.get(groupIndex).tracks); return; }
        groupsBox.setVisibility(View.VISIBLE);
        for (int i = 0; i < groups.size(); i++) {
            TextView chip = new TextView(this);
            chip.setText(groups.get(i).title + "（" + groups.get(i).tracks.size() + "）");
            chip.setTextSize(12); chip.setTextColor(getResources().getColorStateList(R.color.chip_text));
            chip.setBackgroundResource(R.drawable.bg_chip);
            chip.setPadding(Ui.dp(this, 12), Ui.dp(this, 6), Ui.dp(this, 12), Ui.dp(this, 6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 8); chip.setLayoutParams(lp); chip.setFocusable(true);
            chip.setSelected(i == groupIndex);
            final int gi = i;
            // Switching group saves the old episode's progress, moves the selection highlight, and
            // starts the new group's first episode from the beginning.
            chip.setOnClickListener(v -> {
                if (gi == groupIndex) return;
                saveProgress(); groupIndex = gi;
                for (int j = 0; j < groupsBox.getChildCount(); j++) groupsBox.getChildAt(j).setSelected(j == gi);
                epIndex = 0; pendingSeekMs = 0; epAdapter.submit(groups.get(groupIndex).tracks); epAdapter.setPlaying(0); updateEpState(); playCurrent();
            });
            groupsBox.addView(chip);
        }
        epAdapter.submit(groups.get(groupIndex).tracks);
    }

    private void updateEpState() {
        // Guarded against an empty list, since this runs before tracks load.
        Models.Group g = groups.isEmpty() ? null : groups.get(groupIndex);
        if (g == null) return;
        tvEpState.setText("第 " + (epIndex + 1) + " / " + g.tracks.size() + " 集");
    }

    /**
     * Resolves the selected episode into play addresses in the background, then hands off to
     * prepareCurrent. Out-of-range indexes return quietly.
     */
    private void playCurrent() {
        noDualRangeRetried = false; // 换集重新判定：解析失败时可再用单连接重试一次
        if (groups.isEmpty() || groupIndex >= groups.size()) return;
        Models.Group g = groups.get(groupIndex);
        if (epIndex < 0 || epIndex >= g.tracks.size()) return;
        Models.Track t = g.tracks.get(epIndex);
        // The engine call gets a deep copy of the track's ext, so its background work cannot share
        // that JSON object with the track list.
        final JsonObject ext = t.ext == null ? new JsonObject() : t.ext.deepCopy();
        // 解析期间旧集不再播放，也不会把它的进度记到新集名下
        if (player != null) { player.stop(); player.clearMediaItems(); }
        showMsg("正在解析播放地址…");
        scheduleSlowHint(); // 解析过慢时给出提示
        // 后台解析播放地址；多条候选时按测速排序
        engine.run(() -> {
            Models.Play p = engine.play(source, ext);
            // Speed ordering runs only with two or more candidates, inside the same background
            // task, so its probing delays the start.
            if (p != null && p.urls != null && p.urls.size() > 1) {
                p.urls = LineProbe.orderBySpeed(engine.http(), p.urls,
                        Engine.headerMap(p.headers));
            }
            return p;
        }, play -> {
            if (play == null || play.urls.isEmpty()) { showMsg("该集没有可用的播放地址（换一集或换源试试）"); return; }
            // A new address list always restarts at its first entry.
            this.urls = play.urls; this.headers = Engine.headerMap(play.headers); this.urlIndex = 0;
            prepareCurrent();
        }, e -> { // 播放页未返回地址时给出专门提示，否则显示错误原因
            Log.e("player", "解析失败: " + String.valueOf(e));
            String es = String.valueOf(e);
            String el = es.toLowerCase();
            // The address-missing case is recognised by these lowercase phrases in the error text.
            // Any other failure shows the friendly form of the error.
            if (el.contains("no m3u8") || el.contains("m3u8 url")) {
                showMsg("该源的播放页没有返回播放地址\n（站点可能临时故障：如 Cloudflare 521，或已改版）\n\n"
                        + "• 稍后重试\n• 换一条线路 / 换一集\n• 或换其它源");
            } else {
                showMsg("解析播放地址失败：" + Ui.friendly(es));
            }
        });
    }

    /** 按当前线路起播（playCurrent、出错重试与网络恢复共用） */
    private void prepareCurrent() {
        if (urls.isEmpty() || urlIndex >= urls.size()) return;
        diagStartAt = System.currentTimeMillis(); // 诊断：起播计时
        diagReadyAt = 0;
        diagLine = urls.size() > 1 ? "已优选 " + urls.size() + " 条候选（用第 1 条）" : "单线路";
        final String safePlay = Http.safeUrl(urls.get(urlIndex));
        // A null result from Http.safeUrl stops the start without a new message, leaving whatever
        // message is showing.
        if (safePlay == null) return;
        currentRawUrl = safePlay;
        // The raw address and headers are kept so cacheCurrent can queue exactly what is playing.
        currentHeadersJson = headers == null ? "{}" : new Gson().toJson(headers);
        // 预处理播放地址（可能改写为本地播放列表）
        StreamResolver.Result res = resolver == null ? null : resolver.resolve(safePlay, headers);
        final String playUrl = res == null ? safePlay : res.url;
        // 无预处理结果时按扩展名判断是否 HLS
        final boolean hls = res == null ? safePlay.toLowerCase().contains(".m3u8") : res.hls;
        // A resolver note mentioning a web page means the address served HTML, so playback is
        // abandoned with an explanation.
        if (res != null && res.note != null && res.note.contains("网页")) {
            showMsg("该地址返回的是网页而不是视频流\n（源可能已失效，试试换线路或换源）");
            return;
        }
        if (res != null && !res.note.isEmpty()) Log.d("player", "预处理：" + res.note + " → " + playUrl);

        // Media3：构造 DataSourceFactory（把站点请求头注入播放请求）
        Map<String, String> reqHeaders = new HashMap<>();
        if (headers != null) reqHeaders.putAll(headers);
        // A desktop-browser User-Agent is added unless the headers carry the exact key
        // "User-Agent". The map lookup is case-sensitive, so "user-agent" is not matched.
        if (!reqHeaders.containsKey("User-Agent")) reqHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36");

        // 播放专用客户端：不限总时长，连接 10s / 读取 30s 超时
        if (playClient == null) {
            playClient = engine.http().client().newBuilder().callTimeout(0L, TimeUnit.MILLISECONDS)
                    .connectTimeout(10L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
        }
        // The third argument turns on dual-range fetching only when the preference allows it and
        // no malformed-container retry is pending.
        OkHttpDataSource.Factory httpFactory = new OkHttpDataSource.Factory(playClient, reqHeaders,
                PlaybackPrefs.dualRange(this) && !noDualRange);
        // The flag is consumed here, so only the one restart after a parsing error runs with a
        // single connection.
        if (noDualRange) {
            Log.d("player", "本次关闭双连接（上次容器解析失败）");
            noDualRange = false; // 一次性：只在解析失败那次生效
        }

        // 播放缓存；网络重试用尽后的这次起播绕过缓存层
        SimpleCache useCache = PlaybackCache.get(this);
        // Also one-shot: only this start goes straight to the network. lastCache then records
        // null, which blocks next-episode preloading for this source.
        if (noCacheRetry) {
            noCacheRetry = false;
            Log.d("player", "连续网络失败，本次绕开缓存层重试");
            useCache = null;
        }
        // With FLAG_IGNORE_CACHE_ON_ERROR, a cache read error falls back to the network instead of
        // failing playback.
        final DataSource.Factory dataSourceFactory = useCache == null ? httpFactory
            : new CacheDataSource.Factory()
                .setCache(useCache)
                .setUpstreamDataSourceFactory(httpFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        final DefaultDataSource.Factory factory = new DefaultDataSource.Factory(this, dataSourceFactory);

        MediaItem item = MediaItem.fromUri(playUrl);
        BaseMediaSource mediaSource;
        // 加载出错最少重试 5 次
        DefaultLoadErrorHandlingPolicy errorPolicy = new DefaultLoadErrorHandlingPolicy(5);
        // Chunkless preparation lets HLS start from playlist information without first downloading
        // a media chunk.
        mediaSource = hls
                ? new HlsMediaSource.Factory(factory)
                        .setAllowChunklessPreparation(true)
                        .setLoadErrorHandlingPolicy(errorPolicy)
                        .createMediaSource(item)
                : new ProgressiveMediaSource.Factory(factory)
                        .setLoadErrorHandlingPolicy(errorPolicy)
                        .createMediaSource(item);
        // The true flag resets position, so the seek further down sets the start point.
        player.setMediaSource(mediaSource, true);
        // 记录播放上下文，供区段预热与下一集预加载复用
        lastPlaylistPath = (res != null && res.url != null && res.url.startsWith("file://")) ? res.url : null;
        lastHttpFactory = httpFactory;
        lastCache = useCache;
        nextPreloaded = false;
        // 本地播放列表：从续播点起预热区段
        if (useCache != null && SegmentPrefetcher.allowed(this) && res != null && res.url != null && res.url.startsWith("file://")) {
            SegmentPrefetcher.prefetch(this, useCache, httpFactory, res.url, Math.max(0, pendingSeekMs), 0, 3, headers, true);
        }
        // The labels and seek bar are reset so the previous episode's time does not linger.
        try { seek.setProgress(0); tvPos.setText("00:00"); tvDur.setText("00:00"); } catch (Throwable ignored) {}
        player.prepare();
        player.setPlayWhenReady(true);
        updateAudioService(); // 听视频模式下更新常驻通知
        // Playback parameters are set after prepare on every start, so the chosen speed survives
        // source changes.
        player.setPlaybackParameters(new PlaybackParameters(speed));

        // A pending resume takes priority over the intro skip, which is stored in seconds, e.g. 90
        // becomes 90,000 ms. Retries run through here with pendingSeekMs already 0, so a restarted
        // line begins at the intro point or 0.
        if (pendingSeekMs > 0) { player.seekTo(pendingSeekMs); toast("已跳到 " + Progress.timeText(pendingSeekMs)); pendingSeekMs = 0; }
        else {
            int intro = PlaybackPrefs.introSkip(this);
            if (intro > 0) { player.seekTo(intro * 1000L); toast("已跳过片头 " + intro + " 秒"); }
        }
        tvTitle.setText(vodName.isEmpty() ? "未知影片" : vodName);
        updateEpState(); hideMsg();
    }

    /**
     * Returns false when there is no next episode, leaving the caller to report the end. Progress
     * is saved before epIndex moves, so it is recorded under the episode just finished.
     */
    private boolean playNext() {
        if (groups.isEmpty()) return false;
        Models.Group g = groups.get(groupIndex);
        if (epIndex + 1 >= g.tracks.size()) { toast("已经是最后一集"); return false; }
        saveProgress(); epIndex++; playCurrent(); if (epAdapter != null) epAdapter.setPlaying(epIndex); updateEpState(); updateAudioService(); toast("继续播放 " + g.tracks.get(epIndex).name); showControls();
        return true;
    }

    private void renderInfo() { // 初次：仅标题
        tvName.setText(vodName.isEmpty() ? "未知影片" : vodName);
        tvMeta.setText(source == null ? "" : source.name);
        tvCount.setText("加载中…");
        // Any text between angle brackets is removed, so HTML synopses show as plain text.
        tvRemarks.setText(remarks != null && !remarks.isEmpty() ? remarks.replaceAll("<[^>]*>", "").trim() : "暂无简介");
        tvEpState.setText("");
        tvTitle.setText(vodName);
    }

    // ===== 离线缓存（手动缓存当前集）=====
    /** 已因容器解析失败改单连接重试过 → 本轮不再重试 */
    private boolean noDualRangeRetried;
    /** 网络失败连续重试用尽 → 本次起播绕开 CacheDataSource（纯网络）。用一次清一次 */
    private boolean noCacheRetry;

    /** 把当前播放集的地址加入离线缓存下载队列 */
    private void cacheCurrent() {
        // currentRawUrl is set only in prepareCurrent, so this requires at least one online start.
        if (currentRawUrl == null || currentRawUrl.isEmpty() || source == null) {
            Ui.toast(this, "先播放一集再缓存"); return;
        }
        String ep = "";
        if (!groups.isEmpty() && groupIndex < groups.size()) {
            Models.Group g = groups.get(groupIndex);
            if (epIndex < g.tracks.size()) ep = g.tracks.get(epIndex).name;
        }
        OfflineStore.Item it = new OfflineStore.Item();
        // The id is a random UUID with its hyphens removed.
        it.id = UUID.randomUUID().toString().replace("-", "");
        it.sourceKey = source.key();
        it.vodId = vodId;
        it.vodName = vodName;
        it.vodPic = vodPic;
        it.episode = ep;
        it.playlistUrl = currentRawUrl; // 复用播放时的地址
        it.headers = currentHeadersJson;
        it.createdAt = System.currentTimeMillis();
        // The record is stored before it is queued, so the download has an entry to report
        // progress against.
        OfflineStore.add(this, it);
        // 入下载队列
        OfflineDownloader.enqueue(this, it);
        Ui.toast(this, "已加入离线缓存，可在「设置 → 离线缓存」查看进度");
    }

    // ===== 缓存整季：把当前组全部未缓存集加入下载队列 =====
    /** 同一剧同一集名已在离线记录中就跳过，避免重复加入 */
    private void cacheSeason() {
        // The track list is copied before the dialog opens, so a group switch while it is open
        // does not change what gets queued.
        if (groups.isEmpty() || source == null) { Ui.toast(this, "先播放一集再缓存"); return; }
        Models.Group g = groups.get(groupIndex);
        final List<Models.Track> tracks = new ArrayList<>(g.tracks);
        new AlertDialog.Builder(this)
                .setTitle("缓存整季")
                .setMessage("将「" + g.title + "」共 " + tracks.size() + " 集加入离线队列。\n"
                        + "同一个源解析较慢，加入过程需要一点时间，之后可在「离线缓存」查看进度。")
                .setPositiveButton("开始", (d, w) -> startSeasonCache(tracks))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Resolves and queues each track one by one on a separate thread, updating a non-cancelable
     * progress dialog through runOnUiThread. The existing records are read once before the loop,
     * so duplicate names within this batch are not detected.
     */
    private void startSeasonCache(final List<Models.Track> tracks) {
        // 进度弹窗：后台线程逐集解析 → 入队
        AlertDialog progress = new AlertDialog.Builder(this)
                .setTitle("加入缓存队列").setMessage("0/" + tracks.size()).setCancelable(false).create();
        progress.show();
        final List<OfflineStore.Item> existing = OfflineStore.list(this);
        new Thread(() -> {
            int added = 0, skipped = 0, failed = 0;
            for (int i = 0; i < tracks.size(); i++) {
                final Models.Track t = tracks.get(i);
                // 跳过已有记录的同集
                boolean dup = false;
                for (OfflineStore.Item e : existing) {
                    // A duplicate is the same vodId with the same episode name, whatever the
                    // source.
                    if (vodId.equals(e.vodId) && t.name.equals(e.episode)) { dup = true; break; }
                }
                if (dup) { skipped++; } else {
                    try {
                        // Each engine.play call runs back to back on this thread. Failures, empty
                        // results and thrown errors all count as failed.
                        Models.Play p = engine.play(source, t.ext);
                        if (p == null || p.urls.isEmpty()) { failed++; }
                        else {
                            OfflineStore.Item it = new OfflineStore.Item();
                            it.id = UUID.randomUUID().toString().replace("-", "");
                            it.sourceKey = source.key();
                            it.vodId = vodId;
                            it.vodName = vodName;
                            it.vodPic = vodPic;
                            it.episode = t.name;
                            it.playlistUrl = p.urls.get(0); // 批量用第一条，不测速
                            it.headers = new Gson().toJson(Engine.headerMap(p.headers));
                            it.createdAt = System.currentTimeMillis();
                            OfflineStore.add(this, it);
                            OfflineDownloader.enqueue(this, it); // 入下载队列
                            added++;
                        }
                    } catch (Throwable ex) {
                        failed++;
                        Log.d("offline", "加入队列失败 " + t.name + "：" + ex.getMessage());
                    }
                }
                // The running counts are copied into finals because the UI lambda can only capture
                // effectively final values.
                final int done = i + 1;
                final int a = added;
                runOnUiThread(() -> progress.setMessage(done + "/" + tracks.size() + "（已加入 " + a + "）"));
            }
            final int rA = added, rS = skipped, rF = failed;
            // Dismissal is wrapped in try because the activity may already be gone when the thread
            // finishes.
            runOnUiThread(() -> {
                try { progress.dismiss(); } catch (Throwable ignored) {}
                Ui.toast(PlayerActivity.this,
                        "已加入 " + rA + " 集"
                        + (rS > 0 ? "，跳过 " + rS + " 集（已缓存）" : "")
                        + (rF > 0 ? "，失败 " + rF + " 集" : ""));
            });
        }, "xptv-cache-season").start();
    }

    /** 离线播放：直接播本地文件，不走解析 */
    private void playOffline(String offlineId) {
        // Plays a downloaded file with a plain DefaultDataSource, with no headers, cache or
        // resolver. The saved title replaces the intent's, and renderInfo runs again before the
        // offline labels override it.
        OfflineStore.Item it = OfflineStore.find(this, offlineId);
        if (it == null) { Ui.toast(this, "缓存记录不存在"); finish(); return; }
        vodName = it.vodName; vodPic = it.vodPic;
        renderInfo();
        tvMeta.setText("离线缓存");
        tvCount.setText("无网络播放");
        tvRemarks.setText("该集已下载到本机，可直接播放。");
        if (btnCache != null) btnCache.setVisibility(View.GONE);
        String localUrl = it.filePath(this);
        if (localUrl == null) { showMsg("缓存文件不存在或未下载完成"); return; }
        // 本地 m3u8 走 HLS，其它走渐进加载
        try {
            DefaultDataSource.Factory df = new DefaultDataSource.Factory(this);
            MediaItem mi = MediaItem.fromUri("file://" + localUrl);
            // HLS is chosen only when the stored file path ends in ".m3u8"; anything else is
            // loaded progressively.
            BaseMediaSource src = localUrl.endsWith(".m3u8")
                    ? new HlsMediaSource.Factory(df).setAllowChunklessPreparation(true).createMediaSource(mi)
                    : new ProgressiveMediaSource.Factory(df).createMediaSource(mi);
            player.setMediaSource(src);
            player.prepare();
            player.setPlayWhenReady(true);
            hideMsg();
        } catch (Throwable e) {
            showMsg("离线播放失败：" + e.getMessage());
        }
    }

    // ===== controls =====
    private void showControls() { controlsVisible = true; controlsRoot.setVisibility(View.VISIBLE); controlsRoot.animate().alpha(1f).setDuration(150).start(); resetAutoHide(); }
    /**
     * Does nothing while the seek bar is dragged. The end action rechecks controlsVisible, so a
     * showControls during the fade keeps the overlay visible.
     */
    private void hideControls() { if (dragging) return; controlsVisible = false; controlsRoot.animate().alpha(0f).setDuration(180).withEndAction(() -> { if (!controlsVisible) controlsRoot.setVisibility(View.GONE); }).start(); }
    /**
     * Any pending hide is cancelled first. A new one is scheduled only when not dragging and
     * actually playing.
     */
    private void resetAutoHide() { handler.removeCallbacks(autoHide); if (!dragging && player != null && player.isPlaying()) handler.postDelayed(autoHide, CTRL_TIMEOUT); }
    /**
     * Plays or pauses depending on isPlaying, so a press during buffering, when isPlaying is
     * false, calls play.
     */
    private void togglePlay() { if (player == null) return; if (player.isPlaying()) player.pause(); else player.play(); updatePlayIcon(); resetAutoHide(); }
    private void updatePlayIcon() { if (btnPlay != null && player != null) btnPlay.setImageResource(player.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play); }
    /**
     * The spinner is looked up by id on each call and shown only in the buffering state.
     */
    private void updateBuffering() { View b = findViewById(R.id.buffering); if (b != null && player != null) b.setVisibility(player.getPlaybackState() == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE); }
    /**
     * When the duration is unknown (negative), the upper bound becomes 0, so the seek lands at the
     * start.
     */
    private void seekBy(long dMs) { if (player == null) return; long dur = player.getDuration(), now = player.getCurrentPosition(); long target = clampLong(now + dMs, 0, Math.max(0, dur)); player.seekTo(target); tvPos.setText(Progress.timeText(target)); resetAutoHide(); }
    /**
     * The seek bar is set as per-mille: position 900,000 of 3,600,000 gives 250. The time label
     * updates even when the duration is unknown.
     */
    private void refreshProgress() { if (player == null) return; long dur = player.getDuration(), pos = player.getCurrentPosition(); if (dur > 0 && !dragging) { seek.setProgress((int) (pos * 1000 / dur)); tvDur.setText(Progress.timeText(dur)); } tvPos.setText(Progress.timeText(Math.max(0, pos))); }

    // ===== fullscreen（切父容器，不重建 Surface）=====
    private void setFullscreen(boolean v) {
        // The same playerStage view moves between the two containers. It must be removed from its
        // current parent before addView, or Android throws for a child that already has a parent.
        if (fullscreen == v) return; fullscreen = v;
        WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (v) {
            ic.hide(WindowInsetsCompat.Type.systemBars());
            ic.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            // 竖屏视频按竖屏全屏，其余横屏（均跟随传感器）
            setRequestedOrientation(isPortraitVideo() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                                                      : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            ((ViewGroup) playerStage.getParent()).removeView(playerStage);
            fullscreenBox.addView(playerStage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenBox.setVisibility(View.VISIBLE); content.setVisibility(View.GONE);
            btnFullscreen.setImageResource(R.drawable.ic_fs_exit);
        } else {
            ic.show(WindowInsetsCompat.Type.systemBars());
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            ((ViewGroup) playerStage.getParent()).removeView(playerStage);
            playerBox.addView(playerStage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            fullscreenBox.setVisibility(View.GONE); content.setVisibility(View.VISIBLE);
            btnFullscreen.setImageResource(R.drawable.ic_fs_enter);
            applyVideoAspect(); // 退出全屏要重新按视频比例调整高度
        }
        showControls();
    }

    // ===== 竖屏视频识别 / 比例自适应 =====
    private int videoW, videoH;
    /** 是否竖屏视频（高>宽）；未知时按横屏处理 */
    private boolean isPortraitVideo() {
        // The height must exceed the width by more than 5%. For example, 720×1280 counts as
        // portrait and 1080×1080 does not.
        return videoH > 0 && videoW > 0 && videoH > videoW * 1.05f;
    }
    /** 按实际分辨率设置播放盒高宽比：不超过视频本身比例，上限为 62% 屏高与 16:9 中较大者。全屏模式不改动 */
    private void applyVideoAspect() {
        // Example on a 1080×2400 screen: the limit is max(0.5625, 0.62×2400/1080 ≈ 1.378) = 1.378.
        // A 1080×1920 video (ratio 1.778) is capped to 1.378, while 1920×1080 keeps 0.5625.
        try {
            if (videoW <= 0 || videoH <= 0 || fullscreen) return;
            // Only an AspectFrameLayout player box can take a ratio; any other box is left alone.
            if (!(playerBox instanceof AspectFrameLayout)) return;
            int screenW = getResources().getDisplayMetrics().widthPixels;
            int screenH = getResources().getDisplayMetrics().heightPixels;
            float natural = videoH / (float) videoW;
            float limit = Math.max(9f / 16f, 0.62f * screenH / Math.max(1, screenW));
            float capped = Math.min(natural, limit);
            ((AspectFrameLayout) playerBox).setRatio(capped);
        } catch (Throwable ignored) {}
    }

    /** 听视频模式：关掉视频轨只出声 + 前台服务通知。 */
    private void toggleAudioOnly() {
        // The flag flips first, and applyAudioOnly then applies the new state to tracks, the
        // button and the service.
        audioOnly = !audioOnly;
        applyAudioOnly();
        if (audioOnly) toast("听视频已开启：熄屏也能继续播，自动连播下一集");
        else toast("已恢复视频播放");
    }

    /** 应用听视频开关：关/开视频轨 ± 前台服务通知 */
    private void applyAudioOnly() {
        try {
            if (trackSelector != null) {
                // The new parameters are built from the current ones, so a bitrate cap or adaptive
                // limits stay in place when video is switched off or on.
                TrackSelectionParameters.Builder b = trackSelector.buildUponParameters();
                b.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, audioOnly);
                trackSelector.setParameters(b.build());
            }
        } catch (Throwable ignored) {}
        ImageButton btn = findViewById(R.id.p_audio);
        if (btn != null) btn.setAlpha(audioOnly ? 1f : 0.55f);
        // Turning audio-only off leaves the service running when background playback is enabled.
        if (audioOnly) startAudioService();
        // 关听视频时，仅在关闭了「后台播放」时才停服务
        else if (!PlaybackPrefs.backgroundAudio(this)) AudioPlayService.stop(this);
    }

    /** 启动听视频前台服务：挂控制 Host，把按钮转主线程操作播放器 */
    private void startAudioService() {
        // The control host is registered before the service starts, so its buttons already reach
        // this activity. The episode name falls back to empty when the indexes are out of range.
        String name = vodName == null || vodName.isEmpty() ? "听视频" : vodName;
        String ep = "";
        try { Models.Group g = groups.get(groupIndex); if (epIndex < g.tracks.size()) ep = g.tracks.get(epIndex).name; } catch (Throwable ignored) {}
        AudioPlayService.setHost(audioHost);
        boolean playing = player != null && player.isPlaying();
        AudioPlayService.start(this, name, ep, playing);
    }

    /** 听视频服务运行中时，同步通知上的标题/集名/播放态 */
    private void updateAudioService() {
        // Does nothing unless audio-only is on and the service reports running.
        if (!audioOnly || !AudioPlayService.isRunning()) return;
        String name = vodName == null || vodName.isEmpty() ? "听视频" : vodName;
        String ep = "";
        try { Models.Group g = groups.get(groupIndex); if (epIndex < g.tracks.size()) ep = g.tracks.get(epIndex).name; } catch (Throwable ignored) {}
        boolean playing = player != null && player.isPlaying();
        AudioPlayService.update(this, name, ep, playing);
    }

    /** 媒体控制宿主：播放暂停·上一集·下一集·停止，转主线程操作播放器 */
    private final AudioPlayService.Host audioHost = new AudioPlayService.Host() {
        @Override public void onPlayPause() {
            handler.post(() -> {
                if (player == null) return;
                boolean playing = player.isPlaying();
                // Inverts playWhenReady based on isPlaying. During buffering isPlaying is false,
                // so a press sets playWhenReady to true.
                player.setPlayWhenReady(!playing);
                updateAudioService();
            });
        }
        @Override public void onNext() {
            handler.post(() -> {
                if (!playNext()) toast("已经是最后一集");
                updateAudioService();
            });
        }
        // 上一集：有前一集则切过去并同步剧集选中/通知
        @Override public void onPrev() {
            handler.post(() -> {
                if (groups.isEmpty()) return;
                if (epIndex <= 0) { toast("已经是第一集"); return; }
                // Moving back saves the current progress first. pendingSeekMs is not touched, so
                // the previous episode starts per prepareCurrent's rules.
                saveProgress(); epIndex = epIndex - 1; playCurrent();
                if (epAdapter != null) epAdapter.setPlaying(epIndex);
                updateEpState(); updateAudioService();
            });
        }
        @Override public void onStopPlayback() {
            handler.post(() -> { if (player != null) player.setPlayWhenReady(false); audioOnly = false; finish(); });
        }
    };

    // ===== 慢加载提示 =====
    /** 15 秒后仍未起播，显示可行动提示 */
    private void scheduleSlowHint() {
        // Each call schedules one independent check 15 s later. The check fires only if the player
        // is still not ready and at least 14 s have passed since the call.
        final long start = System.currentTimeMillis();
        handler.postDelayed(() -> {
            try {
                if (isFinishing() || player == null) return;
                if (player.getPlaybackState() == Player.STATE_READY) return; // 已起播
                if (System.currentTimeMillis() - start < 14_000) return;
                showMsg("解析较慢（已 " + ((System.currentTimeMillis() - start) / 1000) + " 秒）\n"
                        + "通常是该源解析服务慢，可：\n"
                        + "· 等它自己出来\n"
                        + "· 换一集/换线路\n"
                        + "· 换其它源");
            } catch (Throwable ignored) {}
        }, 15_000);
    }

    // ===== 下一集预加载 =====
    /** 距片尾 3 分钟内：后台解析下一集地址并预热其区段（每集只触发一次） */
    private void preloadNextIfNeeded() {
        // Runs on each fifth tick. It fires once per source, within 180 s of the end, when there
        // is a next episode, a cache and HTTP factory from the last start, and prefetching is
        // allowed. For example, duration 2,700,000 and position 2,530,000 leave 170,000 ms, so it
        // triggers.
        try {
            if (nextPreloaded || groups.isEmpty() || source == null || player == null) return;
            if (player.getPlaybackState() != Player.STATE_READY) return;
            long dur = player.getDuration(), pos = player.getCurrentPosition();
            if (dur <= 0 || dur - pos > 180_000) return;   // 临近片尾才触发
            Models.Group g = groups.get(groupIndex);
            if (epIndex + 1 >= g.tracks.size()) return;
            if (lastCache == null || lastHttpFactory == null) return;
            if (!SegmentPrefetcher.allowed(this)) return;
            // The flag is set before the asynchronous work starts, so later ticks do not start a
            // second preload. prepareCurrent clears it for the next source.
            nextPreloaded = true;
            final Models.Track nt = g.tracks.get(epIndex + 1);
            Log.d("player", "预加载下一集：" + nt.name);
            engine.run(() -> engine.play(source, nt.ext), play -> {
                if (play == null || play.urls.isEmpty()) return;
                String url = Http.safeUrl(play.urls.get(0));
                if (url == null) return;
                final Map<String, String> ph = Engine.headerMap(play.headers);
                engine.run(() -> resolver.resolve(url, ph), r -> {
                    if (r != null && r.url != null && r.url.startsWith("file://")) {
                        SegmentPrefetcher.prefetch(PlayerActivity.this, lastCache, lastHttpFactory, r.url, 0, 0, 3, ph, true // 下一集从 0 起
                        );
                    }
                }, e -> {});
            }, e -> {});
        } catch (Throwable ignored) {}
    }

    /**
     * 按当前播放位置后台预热其后的区段。
     * @param fromSegment 起始区段偏移
     * @param urgent 是否为跳转后的预热
     */
    private void prefetchAround(long posMs, int fromSegment, int maxJobs, boolean urgent) {
        // Needs the local playlist path and HTTP factory from the last start. The cache is fetched
        // from PlaybackCache each time rather than from lastCache.
        try {
            if (lastPlaylistPath == null || lastHttpFactory == null) return;
            if (!SegmentPrefetcher.allowed(this)) return;
            SimpleCache c = PlaybackCache.get(this);
            if (c == null) return;
            SegmentPrefetcher.prefetch(this, c, lastHttpFactory, lastPlaylistPath, Math.max(0, posMs), fromSegment, maxJobs, headers, urgent);
        } catch (Throwable ignored) {}
    }

    // ===== 画中画 =====
    /** 进画中画：需 API26+ 且系统支持；不支持则提示。 */
    private void enterPip() {
        // The picture-in-picture window uses 9:16 for portrait video and 16:9 otherwise. Any
        // failure from the builder or the mode request is reported as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            boolean portrait = isPortraitVideo(); // 竖屏视频小窗用 9:16
            PictureInPictureParams.Builder pb = new PictureInPictureParams.Builder()
                    .setAspectRatio(portrait ? new Rational(9, 16) : new Rational(16, 9));
            // Auto-enter is off on API 31 and above, so the window opens only from the button or
            // from onUserLeaveHint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) pb.setAutoEnterEnabled(false); // 仅按钮或离开页面时触发
            enterPictureInPictureMode(pb.build());
        } catch (Throwable e) {
            Ui.toast(this, "当前设备不支持画中画");
        }
    }

    /** 离开页面时：若在播放且未全屏则自动进画中画。 */
    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app enters picture-in-picture only while actually playing and not in
        // fullscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.isPlaying() && !fullscreen) {
            enterPip();
        }
    }

    /** 画中画切换时：小窗隐藏信息区和控件，只显视频 */
    @Override public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        // info_box is looked up again by id; controlsRoot is restored to visible when the window
        // returns to full size.
        View info = findViewById(R.id.info_box);
        if (info != null) info.setVisibility(isInPip ? View.GONE : View.VISIBLE);
        if (controlsRoot != null) controlsRoot.setVisibility(isInPip ? View.GONE : View.VISIBLE);
        if (isInPip) controlsVisible = false; // 小窗无控制层
    }

    /** 返回键：全屏先退回，否则常规返回 */
    @Override public void onBackPressed() {
        // In fullscreen, back only exits fullscreen and the activity stays open.
        if (fullscreen) { setFullscreen(false); return; }
        super.onBackPressed();
    }

    /** 播放诊断面板：长按播放器顶部标题弹出 */
    private void showDiagnostics() {
        // Startup time is the gap between prepareCurrent and the first READY, or -1 (shown as not
        // ready). The bitrate is shown in kbps from the format's bits per second.
        StringBuilder sb = new StringBuilder();
        long ready = diagReadyAt > 0 ? diagReadyAt - diagStartAt : -1;
        sb.append("起播耗时：").append(ready >= 0 ? ready + " ms" : "未就绪").append('\n');
        Format vf = player == null ? null : player.getVideoFormat();
        if (vf != null) {
            sb.append("分辨率：").append(vf.width).append('×').append(vf.height);
            if (vf.bitrate > 0) sb.append("　码率：").append(vf.bitrate / 1000).append(" kbps");
            sb.append('\n');
        }
        if (player != null) {
            sb.append("缓冲余量：").append(player.getTotalBufferedDuration() / 1000).append(" s\n");
            sb.append("当前状态：").append(player.isPlaying() ? "播放中" : "暂停/缓冲").append('\n');
        }
        sb.append("丢帧：").append(diagDropped).append('\n');
        sb.append("自适应码率：").append(abr == null ? "-"
                : abr.enabled() ? abr.tierName() + "（卡顿 " + abr.rebufferCount() + " 次）" : "关闭（手动限码率）").append('\n');
        sb.append("线路：").append(diagLine).append('\n');
        sb.append("缓冲档位：").append(PlaybackPrefs.bufferName(PlaybackPrefs.bufferPreset(this))).append('\n');
        sb.append("清晰度上限：").append(PlaybackPrefs.capName(PlaybackPrefs.qualityCap(this))).append('\n');
        sb.append("区段预热：").append(PlaybackPrefs.prefetchModeName(PlaybackPrefs.prefetchMode(this)))
          .append(SegmentPrefetcher.allowed(this) ? "" : "（当前不满足条件）").append('\n');
        sb.append("视频缓存：").append(PlaybackCache.sizeText(this));
        // The neutral button clears the shared playback cache, which may hold data for the stream
        // now playing.
        new AlertDialog.Builder(this)
                .setTitle("播放诊断")
                .setMessage(sb.toString())
                .setPositiveButton("知道了", null)
                .setNeutralButton("清空缓存", (d, w) -> { PlaybackCache.clear(this); Ui.toast(this, "视频缓存已清空"); })
                .show();
    }

    // ===== utils =====
    private void showMsg(String s) { tvMsg.setText(s); tvMsg.setVisibility(View.VISIBLE); }
    private void hideMsg() { tvMsg.setVisibility(View.GONE); }
    private void showHud(String s) { tvHud.setText(s); tvHud.setVisibility(View.VISIBLE); }
    private void hideHud() { tvHud.setVisibility(View.GONE); }
    private void toast(String s) { Ui.toast(this, s); }
    /** 网络类错误（可自动重试）：连接失败(2001)/连接超时(2002)/IO 未知错误(2000)/超时(1003)。 */
    private static boolean isNetworkError(PlaybackException e) {
        int c = e.errorCode;
        return c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || c == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                || c == PlaybackException.ERROR_CODE_TIMEOUT;
    }
    /**
     * Known error codes map to readable Chinese causes; any other code falls back to its ExoPlayer
     * code name.
     */
    private String friendly(PlaybackException e) {
        if (e.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) return "网络连接失败（可能是网络切换、信号弱或站点拒绝连接）";
        int c = e.errorCode;
        if (c == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) return "源文件不存在（该集可能已下架）";
        if (c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT) return "网络超时";
        if (c == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) return "服务器拒绝访问（可能需要特定 Referer）";
        if (c == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED || c == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED) return "格式不支持";
        return e.getErrorCodeName();
    }

    /**
     * Stores source, title, track name, track ext, position and duration through Progress. Nothing
     * is saved when the position is 0 or less, so a fresh start never overwrites an earlier resume
     * point. Out-of-range episode indexes save an empty name and ext, and any exception is
     * swallowed.
     */
    private void saveProgress() {
        try {
            if (player == null || source == null || groups.isEmpty()) return;
            long pos = player.getCurrentPosition(), dur = player.getDuration();
            if (pos <= 0) return;
            Models.Group g = groups.get(groupIndex);
            String track = epIndex < g.tracks.size() ? g.tracks.get(epIndex).name : "";
            Progress.save(this, source.key(), vodId, vodName, vodPic, track, epIndex < g.tracks.size() ? g.tracks.get(epIndex).ext : new JsonObject(), pos, dur);
        } catch (Exception ignored) {}
    }

    /**
     * Playback pauses unless the window is in picture-in-picture, audio-only is on, or background
     * audio is enabled. The controls are shown either way.
     */
    @Override protected void onPause() { super.onPause(); saveProgress(); // 进画中画时继续播，不暂停
        boolean inPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && isInPictureInPictureMode();
        if (player != null && !inPip && !audioOnly && !PlaybackPrefs.backgroundAudio(this)) player.setPlayWhenReady(false); showControls(); }
    /**
     * Saving again on stop covers leaving the screen while picture-in-picture or background
     * playback keeps going.
     */
    @Override protected void onStop() { super.onStop(); saveProgress(); }

    // ===== 网络恢复自动重连 =====
    /** 系统默认网络可用时，若本次播放出过错，自动重新起播。 */
    private void registerNetworkRetry() {
        // Registers for the system default network on API 24 and above. Availability is posted to
        // the main handler, and a restart happens only after a playback error in this start. It
        // restarts the current line and resets the retry counter.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm == null) return;
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    handler.post(() -> {
                        if (player == null || isFinishing() || !hasPlaybackError) return; // 未出错 → 不干扰
                        netRetries = 0;
                        showMsg("网络已恢复，正在重新连接…");
                        prepareCurrent(); // 重新起播当前线路
                    });
                }
            };
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Throwable ignored) {}
    }

    /**
     * The field is cleared even if unregistering throws, so a second call does nothing.
     */
    private void unregisterNetworkRetry() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || netCallback == null) return;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null) cm.unregisterNetworkCallback(netCallback);
        } catch (Throwable ignored) {}
        netCallback = null;
    }

    /**
     * Handler tasks are cleared first, so no ticker or retry touches the player after release.
     * Progress is saved before release because it reads the player's position. The audio service
     * stops only when background playback is off.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); SegmentPrefetcher.stop(); unregisterNetworkRetry(); saveProgress();
        if (player != null) { player.release(); player = null; }
        // 关了「后台播放」才停听视频服务
        if (!PlaybackPrefs.backgroundAudio(this)) AudioPlayService.stop(this);
        super.onDestroy(); }

    /**
     * Bounds a value to the range lo to hi; both helpers assume lo ≤ hi, and callers pass
     * Math.max(0, dur) to keep it so.
     */
    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
    private static long clampLong(long v, long lo, long hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
