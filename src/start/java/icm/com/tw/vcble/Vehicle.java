package icm.com.tw.vcble;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The vehicle side of the USB link, for the start and the tests: it answers each frame that the
 * app writes from its own values. Its live-value ids are the keys of live, so set them all before
 * the app asks for the ids; later only the values may change.
 */
public class Vehicle implements Function<byte[], byte[]> {

	public final Map<Integer, Float> live = new ConcurrentSkipListMap<Integer, Float>();
	/** The info values, in DataUnpacker's order: 3900 (trip), 3901, 3902. */
	public final List<Float> info = new CopyOnWriteArrayList<Float>(Arrays.asList(0f, 0f, 0f));
	/** Frames that answer the next live-value requests in place of the values. */
	public final Queue<byte[]> liveAnswers = new ConcurrentLinkedQueue<byte[]>();

	@Override
	public byte[] apply(byte[] request) {
		switch (request[2]) {
		case CommandFactory.LV_ITEM_LIST:
			ByteBuffer ids = ByteBuffer.allocate(live.size() * 2);
			for (int id : live.keySet()) {
				ids.putShort((short) id);
			}
			return CommandFactory.build(request[2], ids.array());
		case CommandFactory.LIVE_VALUES:
			byte[] answer = liveAnswers.poll();
			return answer != null ? answer : CommandFactory.build(request[2], floats(live.values()));
		case CommandFactory.INFO_DATA:
			return CommandFactory.build(request[2], floats(info));
		default:
			// A command is acknowledged with its own flag.
			return CommandFactory.build(request[2]);
		}
	}

	private static byte[] floats(Collection<Float> values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.size() * 4);
		for (float value : values) {
			buffer.putFloat(value);
		}
		return buffer.array();
	}
}
