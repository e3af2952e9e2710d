package jp.calvanor.photolibrary.controller.provider;

/** File provider for scanned files. */
public class ScannedFileProvider extends ReadOnlyFileProvider {
}
