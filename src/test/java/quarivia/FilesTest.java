package quarivia;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import org.junit.Test;

public class FilesTest {

    @Test
    public void contactsAndBlacklistSurviveARestart() throws Exception {
        WindowTest.home();
        PhoneFacade f = new PhoneFacade();
        assertTrue(f.initAndStart());
        assertTrue(f.addContact("Bob,1001,sip:bob@example.test,5,Online"));
        assertTrue(f.addContact("Carol,1002"));
        assertTrue(f.setContactPhone("Carol", "2002"));
        assertTrue(f.setContactSip("2002", "sip:carol@example.test"));
        assertTrue(f.setContactSpeedDial("Carol", "7"));
        assertTrue(f.setContactStatus("Carol", "Away"));
        assertTrue(f.setContactName("Bob", "Robert"));
        assertEquals("Carol,2002,sip:carol@example.test,7,Away", f.getContact("Carol"));
        assertFalse(f.setContactPhone("Nobody", "1"));
        assertTrue(f.setBlacklist("666"));
        f.stop(true);

        f = new PhoneFacade();
        assertTrue(f.initAndStart());
        assertEquals("1001", f.getContactPhone("Robert"));
        assertEquals("sip:carol@example.test", f.getContactSip("Carol"));
        assertEquals("Robert", f.getContactName("1001"));
        assertEquals("7", f.getContactSpeedDial("Carol"));
        assertEquals("666", f.getBlacklist());
        assertTrue(f.delContact("Robert"));
        assertEquals("Carol,2002,sip:carol@example.test,7,Away\r\n", f.getContacts());
        assertTrue(f.pushContactlist("Carol,3003\nDave,4004"));
        assertEquals("3003", f.getContactPhone("Carol"));
        assertTrue(f.setContact("Dave", "David,4005"));
        assertTrue(f.setContacts("Eve,5005"));
        assertEquals("Eve,5005,,,\r\n", f.getContacts());
        f.stop(true);
    }

    @Test
    public void localAndRemoteFilesAndHttp() throws Exception {
        WindowTest.home();
        Hashtable<String, String> store = new Hashtable<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            String key = x.getRequestURI().getPath();
            byte[] in = x.getRequestBody().readAllBytes();
            byte[] out;
            int code = 200;
            if (x.getRequestMethod().equals("GET")) {
                String v = store.get(key);
                out = (v == null ? "missing" : v).getBytes();
                if (v == null) code = 404;
            } else {
                store.put(key, new String(in));
                out = ("stored " + in.length).getBytes();
            }
            x.sendResponseHeaders(code, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            QuariVia.commandline = "\r\nhttp_addr=" + base + "/files\r\n";
            PhoneFacade f = new PhoneFacade();
            assertTrue(f.initAndStart());

            assertTrue(f.saveFile("notes", "line1\nline2"));
            assertEquals("line1\nline2", f.loadFile("notes"));
            assertTrue(f.saveFileRaw("raw", "\u00ff\u0001"));
            assertArrayEquals(new byte[] {(byte) 0xff, 1}, java.nio.file.Files.readAllBytes(new java.io.File(f.getWorkdir() + "raw").toPath()));
            assertEquals("", f.loadFile("missing"));

            assertTrue(f.saveFileRemote("cfg", "a=1"));
            assertEquals("a=1", store.get("/files/cfg"));
            assertEquals("a=1", f.loadFileRemoteSync("cfg"));
            assertTrue(f.loadFileRemote("cfg"));
            Phones.event(f, "FILE,cfg,200,a=1");

            assertTrue(f.httpPost(base + "/x", "hello"));
            assertEquals("hello", f.httpGet(base + "/x"));
            assertEquals("stored 2", f.httpRequest(base + "/y", "hi"));
            assertEquals("hi", f.httpRequest(base + "/y", ""));
            assertTrue(f.httpRequestAsync("GET", base + "/y"));
            Phones.event(f, "HTTP,GET,200,hi");

            int closed = Kamailio.freePort();
            assertEquals("", f.httpGet("http://127.0.0.1:" + closed + "/"));
            assertFalse(f.httpPost("http://127.0.0.1:" + closed + "/", "x"));
            assertTrue(f.httpRequestAsync("", "http://127.0.0.1:" + closed + "/"));
            Phones.event(f, "HTTP,GET,0,");
            f.stop(true);
        } finally {
            http.stop(0);
        }
    }
}
