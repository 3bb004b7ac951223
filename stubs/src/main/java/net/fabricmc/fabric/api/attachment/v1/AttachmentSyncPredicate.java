/** Stand-in for Fabric API's AttachmentSyncPredicate: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.attachment.v1;

public class AttachmentSyncPredicate {
}
