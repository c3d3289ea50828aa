/*
 * The library fragments of package unnamed, each through its public call, with a small subclass
 * where the class is abstract.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {
    // Reports the pieces the parser hands over instead of building bits.
    static final class Pieces extends BitsParser {
        String last;

        /**
         * Records sign, decimal significand, decimal exponent and the truncation pair as text, so
         * tests can compare the split without building real bits.
         */
        public long makeDecimalBits(String input, int offset, boolean negative, long significand, int exponent, boolean truncated, int truncatedExponent) {
            this.last = "dec " + negative + " " + significand + " " + exponent + " " + truncated + " " + truncatedExponent;
            return 0;
        }

        /**
         * The hex significand is printed in hex so that fraction digits stay readable;
         * truncatedExponent is left out of the record.
         */
        public long makeHexBits(String input, int offset, boolean negative, long significand, int exponent, boolean truncated, int truncatedExponent) {
            this.last = "hex " + negative + " " + Long.toHexString(significand) + " " + exponent + " " + truncated;
            return 0;
        }

        public long nanBits() {
            return 1;
        }

        public long negativeInfinityBits() {
            return 2;
        }

        public long positiveInfinityBits() {
            return 3;
        }

        /**
         * Clearing last first means that when the parser returns special bits without calling a
         * maker, as for NaN or infinities, the result falls back to "bits N".
         */
        String parse(String text) {
            this.last = null;
            long bits = parseBits(text.length(), text);
            return this.last != null ? this.last : "bits " + bits;
        }
    }

    @Test
    public void bitsParserSplitsLiterals() {
        Pieces parser = new Pieces();
        // Leading and trailing spaces are skipped, and "12.345" becomes significand 12345 with
        // exponent -3, one step per fraction digit.
        assertEquals("dec false 12345 -3 false 0", parser.parse(" 12.345 "));
        // A trailing f is accepted; the exponent is 2 minus one fraction digit, which gives 1.
        assertEquals("dec true 15 1 false 0", parser.parse("-1.5e2f"));
        // The 25 digits keep the first 19 as the significand and mark truncation, with
        // truncatedExponent 25 - 19 = 6.
        assertEquals("dec false 1234567890123456789 0 true 6", parser.parse("1234567890123456789012345"));
        // Each hex fraction digit costs 4 bits, so p1 with one fraction digit gives exponent 1 - 4
        // = -3 and significand 0x18.
        assertEquals("hex true 18 -3 false", parser.parse("-0x1.8p1"));
        // Nine hex fraction digits give 0 - 9 * 4 = -36, while all ten digits still fit in the
        // significand.
        assertEquals("hex false 1123456789 -36 false", parser.parse("0x1.123456789p0"));
        assertEquals("bits 1", parser.parse("NaN"));
        assertEquals("bits 2", parser.parse("-Infinity"));
        assertEquals("bits 3", parser.parse("+Infinity "));
        // Empty input, a bare sign, an exponent with no digits, a hex literal with no p part or no
        // digits, a partial word and trailing junk all fail with the same message.
        for (String bad : new String[]{"", "  ", "-", "1e", "1e+", "1.2.3", "0x1.8", "0xp1", "Inf", "12a", "0x1.8p1 x"}) {
            try {
                parser.parse(bad);
                fail(bad);
            } catch (NumberFormatException e) {
                assertEquals("illegal syntax", e.getMessage());
            }
        }
        try {
            // A length of 5 over a one-character string is rejected before any parsing takes
            // place.
            parser.parseBits(5, "1");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("offset < 0 or length > str.length", e.getMessage());
        }
    }

    @Test
    public void typeVariablePrintsPositionAndRefusesDerivations() {
        // The given index 2 prints as $3, one above it, in toString, describe and appendNameTo.
        TypeVariableName name = new TypeVariableName(2);
        assertEquals("$3", name.toString());
        assertEquals("$3", name.describe());
        assertEquals("T$3", name.appendNameTo(new StringBuilder("T")).toString());
        // Every derivation is expected to throw UnsupportedOperationException, whatever arguments
        // it gets.
        List<Runnable> derivations = List.of(() -> name.parameterize(Object.class, Variance.IN, null, null),
                () -> name.withOwner(null), () -> name.withValue(null), name::withoutBounds, () -> name.withVisitor(null),
                () -> name.withHandler(null), () -> name.withInstance(null));
        for (Runnable derivation : derivations) {
            try {
                derivation.run();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    @Test
    public void componentSpecSharesEmptyArrays() {
        // Both null input and output arrays are replaced by the same shared EMPTY_INPUTS instance.
        ComponentSpec empty = new ComponentSpec(null, null, null);
        assertSame(ComponentSpec.EMPTY_INPUTS, empty.inputs);
        assertSame(ComponentSpec.EMPTY_INPUTS, empty.outputs);
        assertFalse(empty.hasFilters());
        ObjectUtil filter = new ObjectUtil();
        ComponentSpec spec = new ComponentSpec(new ComponentEntry[]{new ComponentEntry("in")}, null, new ObjectUtil[]{filter});
        assertTrue(spec.hasFilters());
        // The matcher accepts the filter it was built with and rejects a freshly made ObjectUtil.
        assertTrue(spec.toMatcher().matches(filter));
        assertFalse(spec.toMatcher().matches(new ObjectUtil()));
    }

    @Test
    public void cancelUnlinksBothSidesAndDisposesOnce() {
        CallRegistry registry = new CallRegistry();
        Subscriber current = new Subscriber();
        Subscriber other = new Subscriber();
        int[] disposed = new int[1];
        current.disposable = () -> disposed[0]++;
        registry.subscribers.add(current);
        registry.subscribers.add(other);
        registry.current = current;
        // Cancelling a link for a subscriber that is not current removes it but leaves current in
        // place.
        CancellableSubscription otherLink = new CancellableSubscription(registry, other);
        otherLink.cancel();
        assertSame(current, registry.current);
        CancellableSubscription link = new CancellableSubscription(registry, current);
        current.subscriptions.add(link);
        // The second cancel checks that cancelling is idempotent: the disposable runs once and
        // both lists stay empty.
        link.cancel();
        link.cancel();
        assertNull(registry.current);
        assertTrue(registry.subscribers.isEmpty() && current.subscriptions.isEmpty());
        assertEquals(1, disposed[0]);
    }

    @Test
    public void actionModeSuppressRestoreFinish() {
        ActionBarContextView bar = new ActionBarContextView(RuntimeEnvironment.getApplication());
        // A marker value shows whether a finish clears the animation slot.
        bar.i = "animation";
        // Starting INVISIBLE makes the VISIBLE set by onRestore observable.
        bar.setVisibility(View.INVISIBLE);
        ActionModeCallback callback = new ActionModeCallback(bar);
        // While suppressed, finishing leaves the animation slot alone; only after onRestore does a
        // finish clear it and apply restoreVisibility.
        callback.onSuppress();
        callback.onActionModeFinished();
        assertEquals("animation", bar.i);
        callback.onRestore();
        assertEquals(View.VISIBLE, bar.getVisibility());
        callback.restoreVisibility = View.GONE;
        callback.onActionModeFinished();
        assertNull(bar.i);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void firstResumeDispatchesOnceAndDelayedChecksPauseAndStop() {
        LifecycleOwnerImpl owner = new LifecycleOwnerImpl();
        List<String> seen = new ArrayList<>();
        owner.registry.addObserver(new DefaultLifecycleObserver() {
            public void onCreate(LifecycleOwner o) { seen.add("create"); }
            public void onStart(LifecycleOwner o) { seen.add("start"); }
            public void onResume(LifecycleOwner o) { seen.add("resume"); }
            public void onPause(LifecycleOwner o) { seen.add("pause"); }
            public void onStop(LifecycleOwner o) { seen.add("stop"); }
        });
        // The second notifyResumed must not send the create, start and resume events again.
        owner.notifyResumed();
        owner.notifyResumed();
        assertEquals(List.of("create", "start", "resume"), seen);
        // Setting the count to zero makes the delayed checks see nothing resumed, so they dispatch
        // pause and then stop.
        owner.resumedCount = 0;
        owner.resumeRunnable.run();
        owner.pauseRunnable.run();
        assertEquals(List.of("create", "start", "resume", "pause", "stop"), seen);
    }

    @Test
    public void tintedAdapterHighlightsOnlyTheOwnersRow() {
        ThemedTextView owner = new ThemedTextView(RuntimeEnvironment.getApplication());
        owner.setText("B");
        owner.tintColor = Color.BLUE;
        TintedArrayAdapter plain = new TintedArrayAdapter(owner, RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, new String[]{"A", "B"});
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Without owner text colors, the owner's row "B" gets a plain ColorDrawable background.
        assertTrue(plain.getView(1, null, parent).getBackground() instanceof ColorDrawable);
        owner.textColors = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}}, new int[]{Color.RED, Color.BLACK});
        TintedArrayAdapter rippled = new TintedArrayAdapter(owner, RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, new String[]{"A", "B"});
        // With text colors set, the same row gets a ripple background.
        assertTrue(rippled.getView(1, null, parent).getBackground() instanceof RippleDrawable);
        TextView recycled = (TextView) rippled.getView(1, null, parent);
        // Reusing the highlighted view for row "A" must clear its background, not carry the
        // highlight over.
        assertNull(rippled.getView(0, recycled, parent).getBackground());
        // A fully transparent red over blue composites to plain blue.
        assertEquals(Color.BLUE, ColorMath.composite(0x00FF0000, Color.BLUE));
    }

    @Test
    public void dispatchTaskKinds() throws Exception {
        ReentrantLock lock = new ReentrantLock();
        try {
            new DispatchTask(0, new ScopedLock(lock), (Runnable) () -> {
                throw new IllegalStateException("work failed");
            }).run();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertFalse(lock.isLocked());

        // get() without create() gives an activity whose lifecycle callbacks have not run.
        Dispatcher dispatcher = Robolectric.buildActivity(Dispatcher.class).get();
        CallRegistry registry = new CallRegistry();
        Subscriber subscriber = new Subscriber();
        registry.subscribers.add(subscriber);
        // Kind 1 hands the registry to the dispatcher's executor instead of running it inline.
        new DispatchTask(1, dispatcher, registry).run();
        CountDownLatch done = new CountDownLatch(1);
        // Waiting for a task queued after the dispatch gives the earlier task a chance to finish
        // before current is checked.
        dispatcher.executor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertSame(subscriber, registry.current);

        Typeface[] received = new Typeface[1];
        // Kind 6 passes the typeface directly to the consumer.
        new DispatchTask(6, (TypefaceConsumer) typeface -> received[0] = typeface, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, received[0]);
    }
}
