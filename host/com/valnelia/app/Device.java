package com.valnelia.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * The device's part that Robolectric lacks, given by the start and by the tests (never by the app):
 * an H.264 and an AAC decoder. The video decoder passes each sample through as its frame; the AAC
 * decoder turns each access unit into 1024 silent 16-bit PCM samples per channel, so the audio
 * track's clock advances with the media as on a device. And the display's part: a TextureView
 * that is laid out gets its SurfaceTexture (Robolectric has no hardware rendering to make one), so
 * a player draws its frames into it.
 */
public final class Device {
    private Device() { }

    /** Registers the decoders with Robolectric's MediaCodec and MediaCodecList and the surfaces' hook (once per test, before launching). */
    public static void install() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                View decor = activity.getWindow().getDecorView();
                decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> surfaces(decor));
            }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        decoder("device.h264.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, 1 << 20,
                (in, out) -> out.put(in),
                new CodecProfileLevel[] {level(CodecProfileLevel.AVCProfileBaseline), level(CodecProfileLevel.AVCProfileMain), level(CodecProfileLevel.AVCProfileHigh)},
                new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        decoder("device.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, 64 << 10, new ShadowMediaCodec.CodecConfig.Codec() {
            int channels = 2;

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            }

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                if (in.hasRemaining()) out.put(new byte[1024 * 2 * channels]);
                in.position(in.limit());
            }
        }, new CodecProfileLevel[] {aac()}, new int[0]);
    }

    private static void surfaces(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) surfaces(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextureView && !((TextureView) view).isAvailable() && view.isAttachedToWindow() && view.getWidth() > 0) {
            TextureView texture = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(false);
            texture.setSurfaceTexture(surface);
            if (texture.getSurfaceTextureListener() != null) texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
    }

    private static void decoder(String name, String mime, int bufferSize, ShadowMediaCodec.CodecConfig.Codec codec, CodecProfileLevel[] levels, int[] colors) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels).setColorFormats(colors).build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, codec));
    }

    private static CodecProfileLevel level(int profile) {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = profile;
        level.level = CodecProfileLevel.AVCLevel51;
        return level;
    }

    private static CodecProfileLevel aac() {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AACObjectLC;
        return level;
    }
}
