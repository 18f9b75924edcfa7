/*
 * Exercises EventMgr publishing, Message's pipe-separated string form and parsing, routing of
 * UserMsg output to replaceable handlers, Console verbosity levels and KMITrace entry numbering.
 * UserMsg handlers, Console mode and KMITrace are reached through static calls, so the UserMsg and
 * Console tests put defaults back in finally blocks and later tests start from the usual setup.
 * Each test builds its own data and checks it with JUnit assertions, and none of the tests depends
 * on another.
 */
package kmi.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventMessageTest {

    @Test
    void subscribersGetPublishedEventsUntilTheyUnsubscribe() {
        EventMgr mgr = new EventMgr();
        List<String> seen = new ArrayList<>();
        // Each handler tags its output with its own number, so the seen list shows both which
        // handler ran and in what order; the first uses the event's string form, the second its
        // name and source.
        EventHandler first = e -> seen.add("1:" + e);
        EventHandler second = e -> seen.add("2:" + e.getName() + "/" + e.getSource());
        mgr.subscribe("tick", first);
        mgr.subscribe("tick", first); // duplicates are ignored
        mgr.subscribe("tick", second);
        // Subscribing a null handler must not throw, and nothing later publishes "other".
        mgr.subscribe("other", null);

        // An event published by name alone prints as "tick" and has a null source, giving "1:tick"
        // and "2:tick/null"; the NamedEvent on the next line prints as "tick, data".
        mgr.publish("tick");
        mgr.publish(new NamedEvent("tick", "src", "data"));
        // Publishing a name with no subscribers adds nothing to seen.
        mgr.publish("nobody");
        // Two subscribers remain because the repeated subscribe of first was dropped, and getCopy
        // reports the same count.
        assertEquals(2, mgr.getSubscribers("tick").size());
        assertEquals(2, mgr.getSubscribers("tick").getCopy().size());

        mgr.unsubscribe("tick", first);
        // Publishing to an explicit subscriber list reaches only second, since first is gone,
        // which adds the last "2:tick/null".
        mgr.publish("tick", mgr.getSubscribers("tick"));
        // Within each publish the handlers run in subscription order, first before second.
        assertEquals(Arrays.asList("1:tick", "2:tick/null", "1:tick, data", "2:tick/src", "2:tick/null"), seen);
        // toString lists each event name with its subscriber count, here one left for "tick".
        assertTrue(mgr.toString().contains("tick: 1"));
        mgr.clear();
        assertEquals(0, mgr.getSubscribers("tick").size());
    }

    @Test
    void messageRoundTripsThroughItsStringForm() {
        Message msg = new Message("CMD", "first");
        msg.setFrom("me");
        msg.setTo("you");
        msg.setSpecial("sp");
        msg.appendArg(42);
        msg.appendArg(true);
        msg.appendArgs(new String[] {"x", "y"});
        // The string form is from, to, special, command, then each argument, with every field
        // followed by "|"; the five arguments are first, 42, true, x and y.
        assertEquals("me|you|sp|CMD|first|42|true|x|y|", msg.toString());
        assertEquals(5, msg.countArgs());

        // Parsing the string form must restore every field, and the argument list compares equal
        // through getData.
        Message parsed = Message.toMessage(msg.toString());
        assertEquals("me", parsed.getFrom());
        assertEquals("you", parsed.getTo());
        assertEquals("sp", parsed.getSpecial());
        assertEquals("CMD", parsed.getCommand());
        assertEquals(msg.getData(), parsed.getData());
        assertEquals(5, parsed.countArgs());
        assertEquals("first", parsed.getArg(0));
        assertEquals("42", parsed.getArg(1));
        assertEquals("y", parsed.getArg(4));

        // A message built from a command alone has no arguments.
        assertEquals(0, new Message("NONE").countArgs());
        assertEquals(1, new Message("ONE", "a").countArgs());
        parsed.clearArgs();
        assertEquals(0, parsed.countArgs());
    }

    @Test
    void badMessagesAreReported() {
        List<String> errors = new ArrayList<>();
        // Errors are captured in a list instead of printed, so the count of reports can be
        // checked.
        UserMsg.setErrorHandler(errors::add);
        try {
            Message partial = Message.toMessage("me|you");
            assertEquals("me", partial.getFrom());
            assertEquals("", partial.getCommand());
            assertNull(new Message("X", "a").getArg(3));
            // The empty field between "a" and "b" still takes index 1, so getArg(1) is null and
            // "b" stays at index 2.
            Message empty = Message.toMessage("f|t|s|C|a||b|");
            assertNull(empty.getArg(1));
            assertEquals("b", empty.getArg(2));
            // The calls above must produce exactly three error reports.
            assertEquals(3, errors.size());
        } finally {
            UserMsg.setErrorHandler(new UserMsg.DefaultErr());
        }
    }

    @Test
    void userMessagesGoToTheirHandlers() {
        List<String> info = new ArrayList<>();
        List<String> all = new ArrayList<>();
        try {
            // setAllHandlers comes first, and the later setInfoHandler replaces only the info
            // channel, so info lands in its own list and every other level lands in all.
            UserMsg.setAllHandlers(all::add);
            UserMsg.setInfoHandler(info::add);
            UserMsg.info("i");
            UserMsg.warning("w");
            // An exception is reported by its toString, class name and message.
            UserMsg.error(new IllegalStateException("e"));
            UserMsg.status("s");
            UserMsg.debug("d");
            assertEquals(Arrays.asList("i"), info);
            assertEquals(Arrays.asList("w", "java.lang.IllegalStateException: e", "s", "d"), all);
            // With null handlers, messages are dropped without error and the count stays at 4.
            UserMsg.setAllHandlers(null);
            UserMsg.warning("dropped");
            assertEquals(4, all.size());
        } finally {
            // Each channel is reset separately, error and critical error to DefaultErr, the rest
            // to DefaultStd.
            UserMsg.setAllHandlers(new UserMsg.DefaultStd());
            UserMsg.setErrorHandler(new UserMsg.DefaultErr());
            UserMsg.setCriticalErrorHandler(new UserMsg.DefaultErr());
            UserMsg.setDebugHandler(new UserMsg.DefaultStd());
        }
    }

    @Test
    void consoleModesAreOrdered() {
        try {
            // Modes are ordered by level, so warning mode also reports errors but not info.
            Console.setWarningMode();
            assertTrue(Console.isErrorMode());
            assertTrue(Console.isWarningMode());
            assertFalse(Console.isInfoMode());
            // Verbose debug is the highest level and includes debug.
            Console.setVerboseDebugMode();
            assertTrue(Console.isDebugMode());
            assertTrue(Console.isVerboseDebugMode());
            // None mode turns off every level, even errors.
            Console.setNoneMode();
            assertTrue(Console.isNoneMode());
            assertFalse(Console.isErrorMode());
        } finally {
            Console.setInfoMode();
        }
    }

    @Test
    void traceNumbersNestedEntries() {
        // init resets the counters, so same-name entries are numbered from 1 by nesting depth.
        KMITrace.init();
        KMITraceLayer outer = KMITrace.entry("run");
        KMITraceLayer inner = KMITrace.entry("run");
        assertEquals("run.1", outer.name());
        assertEquals("run.2", inner.name());
        // at stores a double value on the layer and the no-argument form returns it.
        inner.at(2.5);
        assertEquals(2.5, inner.at());
        KMITrace.exit(inner);
        // After inner exits the depth is back to one, so the next "run" entry reuses number 2.
        assertEquals("run.2", KMITrace.entry("run").name());
        KMITrace.exit(outer);
    }
}
