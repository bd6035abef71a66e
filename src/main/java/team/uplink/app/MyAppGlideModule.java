package team.uplink.app;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: Glide's annotation processor generates GlideApp from it. Server images
 * carry their Basic auth header in the GlideUrls that MediaUtils builds.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
