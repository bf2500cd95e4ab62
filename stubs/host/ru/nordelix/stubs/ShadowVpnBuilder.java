package ru.nordelix.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the VPN interface, a device part that Robolectric lacks (its establish() answers
 * null). establish() hands the service a named pipe opened for reading and writing, as a tun
 * descriptor is; a run writes packets into device(). Named in robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile File device;

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File directory = Files.createTempDirectory("tun").toFile();
            directory.deleteOnExit();
            File fifo = new File(directory, "tun0");
            fifo.deleteOnExit();
            if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) {
                throw new IllegalStateException("mkfifo failed");
            }
            device = fifo;
            return ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** The other end of the last interface established. */
    public static File device() {
        return device;
    }
}
