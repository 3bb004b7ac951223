/** Stand-in for Minecraft's Resource: only what this mod uses; not the real library. One file of data or assets. */
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Resource {
    private final String sourcePackId;
    private final URL url;

    public Resource(String sourcePackId, URL url) {
        this.sourcePackId = sourcePackId;
        this.url = url;
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    public InputStream open() throws IOException {
        return url.openStream();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
