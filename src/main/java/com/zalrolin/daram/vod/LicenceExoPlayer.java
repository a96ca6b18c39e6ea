/*
 * Wraps a default ExoPlayer and forwards the Player and ExoPlayer calls it overrides, while the
 * calls that load or switch the current playlist item first report to an ExoPlaybackTracker
 * registered as the player's listener. On those calls the wrapper takes a numeric id from the
 * item's URI with vodUrlPattern and reads tracker.resolvePosition() while the wrapped player still
 * holds the outgoing item. It passes both to setFileId, and only then forwards the call.
 * clearMediaItems and release report a null id in the same order, and release also cancels the
 * tracker's progress task and detaches it before releasing the player. MediaSource calls,
 * next/previous seeks and list edits away from the current item go straight through, and
 * setShortPlay feeds the tracker's PlayHistory.
 */
package com.zalrolin.daram.vod;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.AuxEffectInfo;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.PriorityTaskManager;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Clock;
import androidx.media3.common.util.Size;
import androidx.media3.exoplayer.CodecParameters;
import androidx.media3.exoplayer.CodecParametersChangeListener;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.PlayerMessage;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.ScrubbingModeParameters;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.image.ImageOutput;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ShuffleOrder;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.TrackSelectionArray;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;
import androidx.media3.exoplayer.video.spherical.CameraMotionListener;

import com.zalrolin.daram.bean.ShortPlay;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements ExoPlayer by delegation, so an instance can be passed anywhere an ExoPlayer is
 * expected. Only the methods that contain tracker calls add behaviour of their own.
 */
public class LicenceExoPlayer implements ExoPlayer {
    /**
     * The wrapped player, built and owned by this instance and released by release(). It is
     * public, so a caller can reach it directly, but calls made on it that way skip every tracker
     * update done in this class.
     */
    public final ExoPlayer player;
    /**
     * Created in the constructor from the same player and added to it as a listener. It is read
     * and mutated synchronously by the playlist and seek methods below, and its handler,
     * progressTask and history fields are reached directly.
     */
    public final ExoPlaybackTracker tracker;
    /**
     * Matches a literal "/VOD_APP_ID/" segment followed by exactly eight hex characters, then one
     * or more digits captured as group 1, then a slash. For ".../VOD_APP_ID/abcdef0112345/..." the
     * first eight characters "abcdef01" are consumed by the hex part and group 1 is "12345".
     * "/VOD_APP_ID/12345678/" does not match, because the fixed {8} leaves no digit for (\d+).
     */
    public static final Pattern vodUrlPattern = Pattern.compile("/VOD_APP_ID/[A-Fa-f0-9]{8}(\\d+)/");

    /**
     * Builds the player with default Builder settings from the given context. The tracker is
     * constructed and added as a listener before the constructor returns, so it receives the
     * player's events from the first call made through this wrapper.
     */
    public LicenceExoPlayer(Context context){
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
        this.player = builder.build();
        if (this.player == null) {
            throw new IllegalArgumentException("player is null");
        }

        this.tracker = new ExoPlaybackTracker(player);

        this.player.addListener(this.tracker);
    }
    /**
     * ExoPlayer expects calls on this looper's thread. The tracker updates made in this class run
     * synchronously on the caller's thread as part of the same calls.
     */
    @Override
    public Looper getApplicationLooper(){
        return player.getApplicationLooper();
    }
    /**
     * Returns the digits captured by vodUrlPattern from the item's URI, or null when the item is
     * null, has no local configuration, or its URI has no match. Callers pass the result straight
     * to tracker.setFileId, so a null here means the tracker is switched to a null id rather than
     * being left alone.
     */
    public static String extractFileId(MediaItem mediaItem) {
        // A MediaItem built without a URI has a null localConfiguration, so this guard also covers
        // items that carry only a media id or metadata.
        if (mediaItem != null && mediaItem.localConfiguration != null) {
            String url = mediaItem.localConfiguration.uri.toString();
            if (url == null) {
                return null;
            }
            // find() searches anywhere in the URI string, so the segment may sit at any depth of
            // the path. Only the first match is used.
            Matcher matcher = vodUrlPattern.matcher(url);
            if (matcher.find()) {
                // Only the digit run is returned, not the eight hex characters before it, so the
                // id is a decimal string such as "12345".
                return matcher.group(1);
            }
        }
        return null;
    }
    @Override
    public void addAnalyticsListener(AnalyticsListener listener) {
        player.addAnalyticsListener(listener);
    }

    @Override
    public void addAudioCodecParametersChangeListener(CodecParametersChangeListener listener, List<String> list) {
        player.addAudioCodecParametersChangeListener(listener, list);

    }

    @Override
    public void addAudioOffloadListener(AudioOffloadListener listener) {
        player.addAudioOffloadListener(listener);

    }

    /**
     * Extra listeners are added beside the tracker, which the constructor registered on the same
     * player.
     */
    @Override
    public void addListener(Listener listener) {
        player.addListener(listener);

    }

    /**
     * Adding items leaves the current item unchanged, so none of the add methods notify the
     * tracker.
     */
    @Override
    public void addMediaItem(MediaItem mediaItem) {
        player.addMediaItem(mediaItem);
    }

    @Override
    public void addMediaItem(int index, MediaItem mediaItem) {
        player.addMediaItem(index, mediaItem);
    }

    @Override
    public void addMediaItems(int index, List<MediaItem> mediaItems) {
        player.addMediaItems(index, mediaItems);
    }

    @Override
    public void addMediaItems(List<MediaItem> mediaItems) {
        player.addMediaItems(mediaItems);
    }

    /**
     * MediaSource calls carry no MediaItem URI for extractFileId to read, so none of them touch
     * the tracker.
     */
    @Override
    public void addMediaSource(MediaSource mediaSource) {
        player.addMediaSource(mediaSource);
    }

    @Override
    public void addMediaSource(int index, MediaSource mediaSource) {
        player.addMediaSource(index, mediaSource);
    }

    @Override
    public void addMediaSources(int index, List<MediaSource> list) {
        player.addMediaSources(index, list);
    }

    @Override
    public void addMediaSources(List<MediaSource> list) {
        player.addMediaSources(list);
    }

    @Override
    public void addVideoCodecParametersChangeListener(CodecParametersChangeListener listener, List<String> list) {
        player.addVideoCodecParametersChangeListener(listener, list);
    }

    @Override
    public boolean canAdvertiseSession() {
        return player.canAdvertiseSession();
    }

    @Override
    public void clearAuxEffectInfo() {
        player.clearAuxEffectInfo();
    }

    @Override
    public void clearCameraMotionListener(CameraMotionListener listener) {
        player.clearCameraMotionListener(listener);
    }

    @Override
    public void clearMediaItems() {
        // 在清除列表前记录当前位置
        long currentPos = tracker.resolvePosition();
        // Reports a null id with the position read just above, while the wrapped player still
        // holds the items being cleared.
        tracker.setFileId(null, currentPos);
        // Forwarded only after the tracker has been told, so it never sees the emptied player
        // through this call before setFileId.
        player.clearMediaItems();
    }

    @Override
    public void clearVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
        player.clearVideoFrameMetadataListener(listener);
    }

    @Override
    public void clearVideoSurface() {
        player.clearVideoSurface();
    }

    @Override
    public void clearVideoSurface(Surface surface) {
        player.clearVideoSurface(surface);
    }

    @Override
    public void clearVideoSurfaceHolder(SurfaceHolder holder) {
        player.clearVideoSurfaceHolder(holder);
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView view) {
        player.clearVideoSurfaceView(view);
    }

    @Override
    public void clearVideoTextureView(TextureView view) {
        player.clearVideoTextureView(view);
    }

    @Override
    public PlayerMessage createMessage(PlayerMessage.Target target) {
        return player.createMessage(target);
    }

    @Override
    @Deprecated
    public void decreaseDeviceVolume() {
        player.decreaseDeviceVolume();
    }

    @Override
    public void decreaseDeviceVolume(int flags) {
        player.decreaseDeviceVolume(flags);
    }

    @Override
    public AnalyticsCollector getAnalyticsCollector() {
        return player.getAnalyticsCollector();
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return player.getAudioAttributes();
    }

    @Override
    public DecoderCounters getAudioDecoderCounters() {
        return player.getAudioDecoderCounters();
    }

    @Override
    public Format getAudioFormat() {
        return player.getAudioFormat();
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public Player.Commands getAvailableCommands() {
        return player.getAvailableCommands();
    }

    @Override
    public int getBufferedPercentage() {
        return player.getBufferedPercentage();
    }

    @Override
    public long getBufferedPosition() {
        return player.getBufferedPosition();
    }

    @Override
    public Clock getClock() {
        return player.getClock();
    }

    @Override
    public long getContentBufferedPosition() {
        return player.getContentBufferedPosition();
    }

    @Override
    public long getContentDuration() {
        return player.getContentDuration();
    }

    @Override
    public long getContentPosition() {
        return player.getContentPosition();
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return player.getCurrentAdGroupIndex();
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return player.getCurrentAdIndexInAdGroup();
    }

    @Override
    public CueGroup getCurrentCues() {
        return player.getCurrentCues();
    }

    @Override
    public long getCurrentLiveOffset() {
        return player.getCurrentLiveOffset();
    }

    @Override
    public Object getCurrentManifest() {
        return player.getCurrentManifest();
    }

    @Override
    public MediaItem getCurrentMediaItem() {
        return player.getCurrentMediaItem();
    }

    /**
     * replaceMediaItem and replaceMediaItems compare their index against this value to decide
     * whether the item being replaced is the one playing.
     */
    @Override
    public int getCurrentMediaItemIndex() {
        return player.getCurrentMediaItemIndex();
    }

    @Override
    public int getCurrentPeriodIndex() {
        return player.getCurrentPeriodIndex();
    }

    /**
     * The positions handed to setFileId in this class come from tracker.resolvePosition(), not
     * from this method.
     */
    @Override
    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public Timeline getCurrentTimeline() {
        return player.getCurrentTimeline();
    }

    @Override
    @Deprecated
    public TrackGroupArray getCurrentTrackGroups() {
        return player.getCurrentTrackGroups();
    }

    @Override
    @Deprecated
    public TrackSelectionArray getCurrentTrackSelections() {
        return player.getCurrentTrackSelections();
    }

    @Override
    public Tracks getCurrentTracks() {
        return player.getCurrentTracks();
    }

    @Override
    public int getCurrentWindowIndex() {
        return player.getCurrentWindowIndex();
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return player.getDeviceInfo();
    }

    @Override
    public int getDeviceVolume() {
        return player.getDeviceVolume();
    }

    @Override
    public long getDuration() {
        return player.getDuration();
    }

    @Override
    public long getMaxSeekToPreviousPosition() {
        return player.getMaxSeekToPreviousPosition();
    }

    /**
     * seekTo(int, long) reads the target item through this method to extract its id before
     * seeking.
     */
    @Override
    public MediaItem getMediaItemAt(int index) {
        return player.getMediaItemAt(index);
    }

    /**
     * seekTo(int, long) uses this count as the upper bound for switching the tracker.
     */
    @Override
    public int getMediaItemCount() {
        return player.getMediaItemCount();
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        return player.getMediaMetadata();
    }

    @Override
    public int getNextMediaItemIndex() {
        return player.getNextMediaItemIndex();
    }

    @Override
    @Deprecated
    public int getNextWindowIndex() {
        return player.getNextWindowIndex();
    }

    @Override
    public boolean getPauseAtEndOfMediaItems() {
        return player.getPauseAtEndOfMediaItems();
    }

    @Override
    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    @Override
    @Deprecated
    public Looper getPlaybackLooper() {
        return player.getPlaybackLooper();
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return player.getPlaybackParameters();
    }

    @Override
    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    @Override
    public int getPlaybackSuppressionReason() {
        return player.getPlaybackSuppressionReason();
    }

    /**
     * Returns the same instance as the public player field. Calls made on it bypass the tracker
     * logic in this wrapper.
     */
    public ExoPlayer getPlayer() {
        return player;
    }

    @Override
    public ExoPlaybackException getPlayerError() {
        return player.getPlayerError();
    }

    @Override
    public MediaMetadata getPlaylistMetadata() {
        return player.getPlaylistMetadata();
    }

    @Override
    public PreloadConfiguration getPreloadConfiguration() {
        return player.getPreloadConfiguration();
    }

    @Override
    public int getPreviousMediaItemIndex() {
        return player.getPreviousMediaItemIndex();
    }

    @Override
    @Deprecated
    public int getPreviousWindowIndex() {
        return player.getPreviousWindowIndex();
    }

    @Override
    public Renderer getRenderer(int index) {
        return player.getRenderer(index);
    }

    @Override
    public int getRendererCount() {
        return player.getRendererCount();
    }

    @Override
    public int getRendererType(int index) {
        return player.getRendererType(index);
    }

    @Override
    public int getRepeatMode() {
        return player.getRepeatMode();
    }

    @Override
    public ScrubbingModeParameters getScrubbingModeParameters() {
        return player.getScrubbingModeParameters();
    }

    @Override
    public Renderer getSecondaryRenderer(int index) {
        return player.getSecondaryRenderer(index);
    }

    @Override
    public long getSeekBackIncrement() {
        return player.getSeekBackIncrement();
    }

    @Override
    public long getSeekForwardIncrement() {
        return player.getSeekForwardIncrement();
    }

    @Override
    public SeekParameters getSeekParameters() {
        return player.getSeekParameters();
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return player.getShuffleModeEnabled();
    }

    @Override
    public ShuffleOrder getShuffleOrder() {
        return player.getShuffleOrder();
    }

    @Override
    public boolean getSkipSilenceEnabled() {
        return player.getSkipSilenceEnabled();
    }

    @Override
    public Size getSurfaceSize() {
        return player.getSurfaceSize();
    }

    @Override
    public long getTotalBufferedDuration() {
        return player.getTotalBufferedDuration();
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return player.getTrackSelectionParameters();
    }

    @Override
    public TrackSelector getTrackSelector() {
        return player.getTrackSelector();
    }

    @Override
    public int getVideoChangeFrameRateStrategy() {
        return player.getVideoChangeFrameRateStrategy();
    }

    @Override
    public DecoderCounters getVideoDecoderCounters() {
        return player.getVideoDecoderCounters();
    }

    @Override
    public Format getVideoFormat() {
        return player.getVideoFormat();
    }

    @Override
    public int getVideoScalingMode() {
        return player.getVideoScalingMode();
    }

    @Override
    public VideoSize getVideoSize() {
        return player.getVideoSize();
    }

    @Override
    public float getVolume() {
        return player.getVolume();
    }

    @Override
    public boolean hasNextMediaItem() {
        return player.hasNextMediaItem();
    }

    @Override
    public boolean hasPreviousMediaItem() {
        return player.hasPreviousMediaItem();
    }

    @Override
    @Deprecated
    public void increaseDeviceVolume() {
        player.increaseDeviceVolume();
    }

    @Override
    public void increaseDeviceVolume(int flags) {
        player.increaseDeviceVolume(flags);
    }

    @Override
    public boolean isCommandAvailable(int command) {
        return player.isCommandAvailable(command);
    }

    @Override
    public boolean isCurrentMediaItemDynamic() {
        return player.isCurrentMediaItemDynamic();
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return player.isCurrentMediaItemLive();
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return player.isCurrentMediaItemSeekable();
    }

    @Override
    @Deprecated
    public boolean isCurrentWindowDynamic() {
        return player.isCurrentWindowDynamic();
    }

    @Override
    @Deprecated
    public boolean isCurrentWindowLive() {
        return player.isCurrentWindowLive();
    }

    @Override
    @Deprecated
    public boolean isCurrentWindowSeekable() {
        return player.isCurrentWindowSeekable();
    }

    @Override
    public boolean isDeviceMuted() {
        return player.isDeviceMuted();
    }

    @Override
    public boolean isLoading() {
        return player.isLoading();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public boolean isPlayingAd() {
        return player.isPlayingAd();
    }

    @Override
    public boolean isReleased() {
        return player.isReleased();
    }

    @Override
    public boolean isScrubbingModeEnabled() {
        return player.isScrubbingModeEnabled();
    }

    @Override
    public boolean isSleepingForOffload() {
        return player.isSleepingForOffload();
    }

    @Override
    public boolean isTunnelingEnabled() {
        return player.isTunnelingEnabled();
    }

    /**
     * Moving items keeps the current item the same, so the tracker is not told.
     */
    @Override
    public void moveMediaItem(int currentIndex, int newIndex) {
        player.moveMediaItem(currentIndex, newIndex);
    }

    @Override
    public void moveMediaItems(int fromIndex, int toIndex, int newIndex) {
        player.moveMediaItems(fromIndex, toIndex, newIndex);
    }

    @Override
    public void mute() {
        player.mute();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void play() {
        player.play();
    }

    /**
     * Preparing does not change which item is loaded, so only the set, replace, seek-to-index,
     * clear and release paths update the tracker.
     */
    @Override
    public void prepare() {
        player.prepare();
    }

    /**
     * Deprecated path that loads a MediaSource. As with the other MediaSource calls, the tracker's
     * id is not changed here.
     */
    @Override
    @Deprecated
    public void prepare(MediaSource mediaSource) {
        player.prepare(mediaSource);
    }

    @Override
    @Deprecated
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        player.prepare(mediaSource, resetPosition, resetState);
    }

    /**
     * The order of these steps matters. The callback is removed first, the final position is read
     * while the player is still alive, the tracker is detached, and only then is the player
     * released.
     */
    @Override
    public void release() {
        // Removes any pending run of the tracker's progressTask from its handler, so it cannot
        // fire after the player below is released.
        tracker.handler.removeCallbacks(tracker.progressTask);
        // Reports a null id with the last position, read before release() while the player still
        // has its item.
        tracker.setFileId(null, tracker.resolvePosition());
        // Detaching before release means the tracker receives no further callbacks from the player
        // during or after its teardown.
        player.removeListener(tracker);
        player.release();
    }

    @Override
    public void removeAnalyticsListener(AnalyticsListener listener) {
        player.removeAnalyticsListener(listener);
    }

    @Override
    public void removeAudioCodecParametersChangeListener(CodecParametersChangeListener listener) {
        player.removeAudioCodecParametersChangeListener(listener);

    }

    @Override
    public void removeAudioOffloadListener(AudioOffloadListener listener) {
        player.removeAudioOffloadListener(listener);

    }

    /**
     * Removes any listener from the wrapped player, including the tracker if it is passed in.
     */
    @Override
    public void removeListener(Listener listener) {
        player.removeListener(listener);

    }

    /**
     * Removal is forwarded as is; the tracker learns of any resulting item change only through its
     * listener callbacks.
     */
    @Override
    public void removeMediaItem(int index) {
        player.removeMediaItem(index);
    }

    @Override
    public void removeMediaItems(int start, int end) {
        player.removeMediaItems(start, end);
    }

    @Override
    public void removeVideoCodecParametersChangeListener(CodecParametersChangeListener listener) {
        player.removeVideoCodecParametersChangeListener(listener);
    }

    /**
     * Switches the tracker only when the replaced slot is the current item, since only then does
     * the playing item change identity.
     */
    @Override
    public void replaceMediaItem(int index, MediaItem mediaItem) {
        // For example, with the current index at 2, replaceMediaItem(2, item) reports item's id,
        // while replaceMediaItem(0, item) only forwards.
        if (index == getCurrentMediaItemIndex()){
            String fileId = extractFileId(mediaItem);
            long continuePosition = tracker.resolvePosition();
            tracker.setFileId(fileId, continuePosition);
        }
        // Forwarded after the tracker update, so resolvePosition() above was read while the old
        // item was still in place.
        player.replaceMediaItem(index, mediaItem);
    }

    /**
     * Reports the first new item's id when the replaced range starts at the current index. An
     * empty or null list reports nothing.
     */
    @Override
    public void replaceMediaItems(int fromIndex, int toIndex, List<MediaItem> mediaItems) {
        if (mediaItems != null && !mediaItems.isEmpty()){
            // For example, with the current index at 3, replaceMediaItems(3, 5, [a, b]) reports
            // a's id. A range starting at 2 leaves the tracker alone, even though it covers index
            // 3.
            if (fromIndex == getCurrentMediaItemIndex()){
                // The first new item takes the place of the old item at fromIndex, which is the
                // current one when the check above holds.
                MediaItem mediaItem = mediaItems.get(0);
                String fileId = extractFileId(mediaItem);
                long continuePosition = tracker.resolvePosition();
                tracker.setFileId(fileId, continuePosition);
            }
        }
        player.replaceMediaItems(fromIndex, toIndex, mediaItems);
    }

    @Override
    public void seekBack() {
        player.seekBack();
    }

    @Override
    public void seekForward() {
        player.seekForward();
    }

    /**
     * Always switches the tracker when mediaItemIndex is in the playlist, even when it is the
     * current index. A seek within the same item therefore still reports the position before the
     * seek. The id is read from the playlist entry at mediaItemIndex before seeking; a seek past
     * the playlist leaves the tracker alone and goes to the wrapped player as it is.
     */
    @Override
    public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex < getMediaItemCount()) {
            String fileId = extractFileId(getMediaItemAt(mediaItemIndex));
            long continuePosition = tracker.resolvePosition();
            tracker.setFileId(fileId, continuePosition);
        }
        player.seekTo(mediaItemIndex, positionMs);
    }

    /**
     * Seeking inside the current item keeps its id, so the tracker is not switched here.
     */
    @Override
    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    public void seekToDefaultPosition() {
        player.seekToDefaultPosition();
    }

    /**
     * Unlike seekTo(int, long), this index-based seek does not extract an id or call setFileId.
     */
    @Override
    public void seekToDefaultPosition(int mediaItemIndex) {
        player.seekToDefaultPosition(mediaItemIndex);
    }

    /**
     * The next/previous seek methods do not switch the tracker themselves. Any change in item
     * reaches it only through its listener.
     */
    @Override
    public void seekToNext() {
        player.seekToNext();
    }

    @Override
    public void seekToNextMediaItem() {
        player.seekToNextMediaItem();
    }

    @Override
    public void seekToPrevious() {
        player.seekToPrevious();
    }

    @Override
    public void seekToPreviousMediaItem() {
        player.seekToPreviousMediaItem();
    }

    @Override
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
        player.setAudioAttributes(attributes, handleAudioFocus);
    }

    @Override
    public void setAudioCodecParameters(CodecParameters codecParameters) {
        player.setAudioCodecParameters(codecParameters);
    }

    @Override
    public void setAudioSessionId(int audioSessionId) {
        player.setAudioSessionId(audioSessionId);
    }

    @Override
    public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) {
        player.setAuxEffectInfo(auxEffectInfo);
    }

    @Override
    public void setCameraMotionListener(CameraMotionListener listener) {
        player.setCameraMotionListener(listener);
    }

    @Override
    @Deprecated
    public void setDeviceMuted(boolean muted) {
        player.setDeviceMuted(muted);
    }

    @Override
    public void setDeviceMuted(boolean muted, int flags) {
        player.setDeviceMuted(muted, flags);
    }

    @Override
    @Deprecated
    public void setDeviceVolume(int volume) {
        player.setDeviceVolume(volume);
    }

    @Override
    public void setDeviceVolume(int volume, int flags) {
        player.setDeviceVolume(volume, flags);
    }

    @Override
    public void setEnforceAdPlaybackOnTimelineRefresh(boolean enforce) {
        player.setEnforceAdPlaybackOnTimelineRefresh(enforce);
    }

    @Override
    public void setForegroundMode(boolean foregroundMode) {
        player.setForegroundMode(foregroundMode);
    }

    @Override
    public void setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) {
        player.setHandleAudioBecomingNoisy(handleAudioBecomingNoisy);
    }

    @Override
    public void setImageOutput(ImageOutput imageOutput) {
        player.setImageOutput(imageOutput);
    }

    @Override
    public void setMaxSeekToPreviousPositionMs(long maxSeekToPreviousPositionMs) {
        player.setMaxSeekToPreviousPositionMs(maxSeekToPreviousPositionMs);
    }

    /**
     * Each setMediaItem overload switches the tracker unconditionally before replacing the
     * playlist with the single item.
     */
    @Override
    public void setMediaItem(MediaItem mediaItem) {
        // Null when the URI has no vodUrlPattern match, and the tracker is still switched to that
        // null id.
        String fileId = extractFileId(mediaItem);
        // Read before player.setMediaItem, so the position belongs to the item being replaced, not
        // the new one.
        long continuePosition = tracker.resolvePosition();
        tracker.setFileId(fileId, continuePosition);
        player.setMediaItem(mediaItem);
    }

    /**
     * startPositionMs only goes to the wrapped player. The tracker receives the outgoing position,
     * not this start value.
     */
    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        String fileId = extractFileId(mediaItem);
        long continuePosition = tracker.resolvePosition();
        tracker.setFileId(fileId, continuePosition);
        player.setMediaItem(mediaItem, startPositionMs);
    }

    /**
     * resetPosition is forwarded only; the tracker update is the same as in the other overloads.
     */
    @Override
    public void setMediaItem(MediaItem mediaItem, boolean resetPosition) {
        String fileId = extractFileId(mediaItem);
        long continuePosition = tracker.resolvePosition();
        tracker.setFileId(fileId, continuePosition);
        player.setMediaItem(mediaItem, resetPosition);
    }

    /**
     * Reports the id of the list's first item, which is the one that starts playing when no start
     * index is given.
     */
    @Override
    public void setMediaItems(List<MediaItem> mediaItems) {
        String fileId = null;
        if (mediaItems != null && !mediaItems.isEmpty()){
            // A null or empty list leaves fileId null, and the tracker is still switched with the
            // current position.
            fileId = extractFileId(mediaItems.get(0));
        }
        long continuePosition = tracker.resolvePosition();
        tracker.setFileId(fileId, continuePosition);
        player.setMediaItems(mediaItems);
    }

    /**
     * Same id choice as setMediaItems(List). resetPosition affects only the wrapped player.
     */
    @Override
    public void setMediaItems(List<MediaItem> list, boolean resetPosition) {
        String fileId = null;
        if (list != null && !list.isEmpty()){
            fileId = extractFileId(list.get(0));
        }
        long continuePosition = tracker.resolvePosition();
        tracker.setFileId(fileId, continuePosition);
        player.setMediaItems(list, resetPosition);
    }

    /**
     * Uses the id of the start item at startIndex. An index outside the list, including a negative one such
     * as C.INDEX_UNSET, reports null instead of throwing here.
     */
    @Override
    public void setMediaItems(List<MediaItem> list, int startIndex, long startPositionMs) {
        String fileId = null;
        if (list != null && startIndex >= 0 && startIndex < list.size() ){
            fileId = extractFileId(list.get(startIndex));
        }
        long continuePosition = tracker.resolvePosition();
        tracker.setFileId(fileId, continuePosition);
        // The list and index are forwarded unchanged, whatever the id check above found.
        player.setMediaItems(list, startIndex, startPositionMs);
    }

    /**
     * Forwarded without touching the tracker, which keeps whatever id it last received.
     */
    @Override
    public void setMediaSource(MediaSource mediaSource) {
        player.setMediaSource(mediaSource);
    }

    @Override
    public void setMediaSource(MediaSource mediaSource, long startPositionMs) {
        player.setMediaSource(mediaSource, startPositionMs);
    }

    @Override
    public void setMediaSource(MediaSource mediaSource, boolean resetPosition) {
        player.setMediaSource(mediaSource, resetPosition);
    }

    @Override
    public void setMediaSources(List<MediaSource> list) {
        player.setMediaSources(list);
    }

    @Override
    public void setMediaSources(List<MediaSource> list, boolean resetPosition) {
        player.setMediaSources(list, resetPosition);

    }

    /**
     * The start index here is not used to pick an id, unlike setMediaItems(List, int, long).
     */
    @Override
    public void setMediaSources(List<MediaSource> list, int startMediaItemIndex, long startPositionMs) {
        player.setMediaSources(list, startMediaItemIndex, startPositionMs);

    }

    @Override
    public void setPauseAtEndOfMediaItems(boolean pauseAtEndOfMediaItems) {
        player.setPauseAtEndOfMediaItems(pauseAtEndOfMediaItems);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters parameters) {
        player.setPlaybackParameters(parameters);
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        player.setPlaybackSpeed(speed);
    }

    @Override
    public void setPlaylistMetadata(MediaMetadata mediaMetadata) {
        player.setPlaylistMetadata(mediaMetadata);
    }

    @Override
    public void setPreferredAudioDevice(AudioDeviceInfo audioDeviceInfo) {
        player.setPreferredAudioDevice(audioDeviceInfo);
    }

    @Override
    public void setPreloadConfiguration(PreloadConfiguration preloadConfiguration) {
        player.setPreloadConfiguration(preloadConfiguration);
    }

    @Override
    public void setPriority(int priority) {
        player.setPriority(priority);
    }

    @Override
    public void setPriorityTaskManager(PriorityTaskManager taskManager) {
        player.setPriorityTaskManager(taskManager);
    }

    /**
     * Repeat and shuffle change which item plays next without any tracker call from this wrapper.
     */
    @Override
    public void setRepeatMode(int repeatMode) {
        player.setRepeatMode(repeatMode);
    }

    @Override
    public void setScrubbingModeEnabled(boolean scrubbingModeEnabled) {
        player.setScrubbingModeEnabled(scrubbingModeEnabled);
    }

    @Override
    public void setScrubbingModeParameters(ScrubbingModeParameters parameters) {
        player.setScrubbingModeParameters(parameters);
    }

    @Override
    public void setSeekBackIncrementMs(long seekBackIncrementMs) {
        player.setSeekBackIncrementMs(seekBackIncrementMs);
    }

    @Override
    public void setSeekForwardIncrementMs(long seekForwardIncrementMs) {
        player.setSeekForwardIncrementMs(seekForwardIncrementMs);
    }

    @Override
    public void setSeekParameters(SeekParameters seekParameters) {
        player.setSeekParameters(seekParameters);
    }


    /**
     * Hands the ShortPlay to the tracker's history. The field is assigned before
     * updateEpisodeIndex() so the lookup sees the new value.
     */
    public void setShortPlay(ShortPlay shortPlay){
        // history belongs to the tracker, so the wrapper and tracker share the same PlayHistory
        // object.
        PlayHistory history = this.tracker.history;
        history.shortPlay = shortPlay;
        history.updateEpisodeIndex();
    }
    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        player.setShuffleModeEnabled(shuffleModeEnabled);
    }

    @Override
    public void setShuffleOrder(ShuffleOrder shuffleOrder) {
        player.setShuffleOrder(shuffleOrder);
    }

    @Override
    public void setSkipSilenceEnabled(boolean skipSilenceEnabled) {
        player.setSkipSilenceEnabled(skipSilenceEnabled);
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        player.setTrackSelectionParameters(parameters);
    }

    @Override
    public void setVideoChangeFrameRateStrategy(int videoChangeFrameRateStrategy) {
        player.setVideoChangeFrameRateStrategy(videoChangeFrameRateStrategy);
    }

    @Override
    public void setVideoCodecParameters(CodecParameters codecParameters) {
        player.setVideoCodecParameters(codecParameters);
    }

    @Override
    public void setVideoEffects(List<Effect> effects) {
        player.setVideoEffects(effects);
    }

    @Override
    public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener) {
        player.setVideoFrameMetadataListener(listener);
    }

    @Override
    public void setVideoScalingMode(int videoScalingMode) {
        player.setVideoScalingMode(videoScalingMode);
    }

    @Override
    public void setVideoSurface(Surface surface) {
        player.setVideoSurface(surface);
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        player.setVideoSurfaceHolder(holder);
    }

    @Override
    public void setVideoSurfaceView(SurfaceView surfaceView) {
        player.setVideoSurfaceView(surfaceView);
    }

    @Override
    public void setVideoTextureView(TextureView textureView) {
        player.setVideoTextureView(textureView);
    }

    @Override
    public void setVirtualDeviceId(int virtualDeviceId) {
        player.setVirtualDeviceId(virtualDeviceId);
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    @Override
    public void setWakeMode(int wakeMode) {
        player.setWakeMode(wakeMode);
    }

    /**
     * Unlike release(), stop() leaves the tracker's progress task and id untouched and keeps the
     * tracker attached.
     */
    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void unmute() {
        player.unmute();
    }
}
