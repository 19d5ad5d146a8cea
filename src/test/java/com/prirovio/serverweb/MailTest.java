/*
 * Checks that PHP's mail() reaches an SMTP server through msmtp. The test points msmtprc at a
 * local socket and runs php-cgi on a one-line script. A small SMTP responder records what arrives
 * after DATA, which is compared with what PHP sent. Finally msmtp's log is checked for a clean
 * exit.
 */
package com.prirovio.serverweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    /** Takes one message over SMTP and returns what came after DATA. */
    private static String receive(ServerSocket server) throws Exception {
        // Serves only the first client to connect, and the socket and streams close when the
        // method returns.
        try (Socket client = server.accept();
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
             PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            StringBuilder message = new StringBuilder();
            // The greeting has to go out before msmtp sends its first command.
            out.print("220 test\r\n");
            out.flush();
            // Every command other than DATA and QUIT, such as EHLO, MAIL or RCPT, gets a 250
            // reply.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("DATA")) {
                    out.print("354 go on\r\n");
                    out.flush();
                    // Body lines are collected up to the lone "." that ends DATA in SMTP; the 250
                    // sent after this branch then accepts the message.
                    for (line = in.readLine(); !line.equals("."); line = in.readLine()) {
                        message.append(line).append('\n');
                    }
                } else if (line.startsWith("QUIT")) {
                    out.print("221 bye\r\n");
                    out.flush();
                    // break skips the 250 reply, so QUIT gets only 221.
                    break;
                }
                out.print("250 ok\r\n");
                out.flush();
            }
            return message.toString();
        }
    }

    @Test
    public void phpMailGoesOutThroughMsmtp() throws Exception {
        Screen.install();
        try (ServerSocket server = new ServerSocket(0)) {
            Path msmtprc = Screen.files("msmtp/etc/msmtprc").toPath();
            // Swapping "port 25" makes msmtp connect to this test's ephemeral port.
            Files.write(msmtprc, Screen.read(msmtprc.toString())
                    .replace("port 25", "port " + server.getLocalPort()).getBytes());
            // The responder runs on another thread because the PHP process blocks until its mail
            // is accepted.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
                try {
                    return receive(server);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            Path script = Files.write(Screen.files("tmp/mail.php").toPath(),
                    "<?php echo mail('you@localhost', 'Hello', 'Sent by PHP') ? 'sent' : 'failed';"
                            .getBytes());
            // -q suppresses php-cgi's HTTP headers so that only the echo is read, and -c selects
            // the bundled php.ini, which names msmtp as the mail program.
            Process php = new ProcessBuilder(App.getFilesPath() + "php/php-cgi", "-q", "-c",
                    App.getFilesPath() + "php/php.ini", "-f", script.toString()).start();
            assertEquals("sent", new String(php.getInputStream().readAllBytes()).trim());
            // get waits until the responder returns the message.
            String message = received.get();
            assertTrue(message, message.contains("Subject: Hello") && message.contains("Sent by PHP"));
            // msmtp logs exitcode=EX_OK when delivery succeeded.
            assertTrue(Screen.read(App.getWwwConfPath() + "msmtp.log").contains("exitcode=EX_OK"));
        }
    }
}
