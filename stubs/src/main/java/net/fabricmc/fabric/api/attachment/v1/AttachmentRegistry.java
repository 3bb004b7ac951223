/** Stand-in for Fabric API's AttachmentRegistry: only what this mod uses; not the real library. */
package net.fabricmc.fabric.api.attachment.v1;

public class AttachmentRegistry {
}
