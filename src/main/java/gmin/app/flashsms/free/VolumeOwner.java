package gmin.app.flashsms.free;

/**
 * Owner of the volume dialog.
 */
public interface VolumeOwner {
}
