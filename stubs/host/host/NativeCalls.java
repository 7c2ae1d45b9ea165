// Stand-in for the native game's side of the JNI bridges: the shadows beside this file record
// each call of a `native` method here, as "name(arg, ...)", and print it.
package host;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class NativeCalls {
	private static final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

	private NativeCalls() {
	}

	static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append("(");
		for (int i = 0; i < args.length; i++) {
			call.append(i > 0 ? ", " : "").append(args[i]);
		}
		String text = call.append(")").toString();
		System.out.println("native " + text);
		calls.add(text);
	}

	/** The oldest call not taken yet, waiting up to timeoutMillis for one; null when none came. */
	public static String next(long timeoutMillis) throws InterruptedException {
		return calls.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/** Forgets the calls not taken yet. */
	public static void clear() {
		calls.clear();
	}
}
