/*
 * Resolves one domain through one given DNS server with caching turned off, and counts down the
 * shared latch only when the first answer record yields non-empty data. Parse, null-pointer and
 * unknown-host failures, like empty answers, are only logged as failed, so a caller awaiting the
 * latch is released by successes alone.
 */
package net.alletec;

import app.diagnosis.Logger;

import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

public class DnsLookupTask implements Runnable {
    public final String server;
    public final CountDownLatch doneLatch;
    public String domain;

    public DnsLookupTask(String domain, String server, CountDownLatch doneLatch) {
        this.domain = domain;
        this.server = server;
        this.doneLatch = doneLatch;
    }

    @Override
    public void run() {
        String answerStr = null;

        try {
            final Lookup lookup = new Lookup(domain);
            lookup.setCache(null); // not use cache
            lookup.setResolver(new SimpleResolver(server));
            Record[] answers = lookup.run();
            if (answers != null && answers.length > 0) {
                // Only the first record is read; any further answers are ignored.
                answerStr = answers[0].rdataToString();
            }
        } catch (TextParseException | NullPointerException | UnknownHostException ignored) {
            // a failed lookup only counts as no answer from this server.
        }

        if (answerStr != null && !answerStr.isEmpty()) {
            Logger.debug("Server: " + server + " Domain: " + domain + " OK " + answerStr);
            // Several tasks may share one latch; each success counts it down once, and counting
            // below zero has no effect.
            doneLatch.countDown();
        } else {
            Logger.debug("Server: " + server + " Domain: " + domain + " Failed");
        }
    }
}
