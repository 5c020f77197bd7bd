/*
 * Each bound server's listening channel is kept in a static map keyed by the descriptor that bind
 * installs. accept gives the accepted shadow its own channel. Its streams read a non-blocking
 * channel through a buffer, and write in a loop until all bytes are sent.
 */
package host;

import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in for android.net.LocalSocketImpl, whose AF_UNIX sockets Robolectric lacks ("socket
 * not created"): filesystem-namespace stream sockets over the JDK's UNIX-domain channels, so that
 * LocalSocket and LocalServerSocket work as on a device. File descriptors are not passed:
 * setFileDescriptorsForSend keeps them unsent and getAncillaryFileDescriptors gives none.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    // The listening channel behind each descriptor that bind hands out.
    private static final Map<FileDescriptor, ServerSocketChannel> servers = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private Object realImpl;
    private SocketChannel channel;
    private In in;
    private OutputStream out;

    private FileDescriptor fd() {
        return ReflectionHelpers.getField(realImpl, "fd");
    }

    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        // The address's namespace is ignored and its name is always used as a filesystem path,
        // whereas Android also binds abstract and reserved names.
        Path path = Paths.get(address.getName());
        // Like libcutils, a stale socket file is removed first.
        Files.deleteIfExists(path);
        // A UNIX socket's path holds at most 107 bytes: Robolectric's deep temporary folders are
        // reached through a short link.
        if (path.toString().length() > 100) {
            Path link = Files.createTempFile("ls", "");
            Files.delete(link);
            Files.createSymbolicLink(link, path.getParent());
            link.toFile().deleteOnExit();
            path = link.resolve(path.getFileName());
        }
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        FileDescriptor fd = new FileDescriptor();
        servers.put(fd, server);
        ReflectionHelpers.setField(realImpl, "fd", fd);
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        if (servers.get(fd()) == null) {
            throw new IOException("socket not created");
        }
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(socket);
        accepted.channel = servers.get(fd()).accept();
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (in == null) {
            in = new In(channel);
        }
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (out == null) {
            getInputStream();
            out = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    while (buffer.hasRemaining()) {
                        if (channel.write(buffer) == 0) {
                            Thread.yield();
                        }
                    }
                }
            };
        }
        return out;
    }

    @Implementation
    protected int available() throws IOException {
        return getInputStream().available();
    }

    @Implementation
    protected void close() throws IOException {
        if (in != null) {
            in.close();
        } else if (channel != null) {
            channel.close();
        }
        ServerSocketChannel server = servers.remove(fd());
        if (server != null) {
            server.close();
        }
    }

    /**
     * Reads a channel kept non-blocking, so that available() can look ahead as FIONREAD does.
     */
    private static final class In extends InputStream {
        private final SocketChannel channel;
        private final Selector selector = Selector.open();
        private final ByteBuffer buffer = ByteBuffer.allocate(100 * 1024).flip();

        In(SocketChannel channel) throws IOException {
            this.channel = channel;
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ);
        }

        private int fill(boolean block) throws IOException {
            buffer.compact();
            try {
                int n;
                while ((n = channel.read(buffer)) == 0 && block) {
                    selector.select();
                }
                return n;
            } finally {
                buffer.flip();
            }
        }

        @Override
        public int available() throws IOException {
            if (!buffer.hasRemaining()) {
                fill(false);
            }
            return buffer.remaining();
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (!buffer.hasRemaining() && fill(true) < 0) {
                return -1;
            }
            int n = Math.min(len, buffer.remaining());
            buffer.get(b, off, n);
            return n;
        }

        @Override
        public void close() throws IOException {
            channel.close();
            selector.close();
        }
    }
}
