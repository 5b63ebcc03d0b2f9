/*
 * Pairs a font request with the FontLoaderState that FontProviderFactory creates for it.
 */
package fonts;

/** A request for a provider's font and the loader that serves it. */
public final class FontRequestHolder {
    public final FontLoaderState loader;

    public FontRequestHolder(FontLoaderState loader) {
        this.loader = loader;
    }
}
