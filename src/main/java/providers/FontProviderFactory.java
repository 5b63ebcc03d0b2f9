package providers;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import fonts.FontLoaderState;
import fonts.FontRequestHolder;

/** Finds the device's emoji font provider. */
public final class FontProviderFactory {
    // The authority under which a device serves its emoji font.
    public static final String AUTHORITY = "emoji.font";

    /** A request for the provider's emoji font, or null when the device has no such provider. */
    public static FontRequestHolder create(Context context) {
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(AUTHORITY, 0);
        if (provider == null) {
            return null;
        }
        return new FontRequestHolder(new FontLoaderState(context, Uri.parse("content://" + provider.authority)));
    }
}
