package com.gv.card.service.stub;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import com.gv.card.service.commons.errors.NackException;
import com.gv.card.service.commons.errors.ThrowableContainer;
import com.gv.card.service.commons.key.Token;
import com.gv.card.service.tracker.api.event.client.StatelessEvent;
import com.gv.card.service.tracker.api.event.client.StatelessEventObserver;
import com.gv.card.service.tracker.api.event.client.StatelessEventRegistrationHandler;
import com.gv.card.service.tracker.api.state.client.StateHandler;

/**
 * Stand-in for the card (a device) and the platform's state and event services joined to it. It
 * keeps its state values in state.properties of its folder and each preset in a file of that
 * folder named after the preset. A request for a preset is answered with "PROFILE_DATA" chunks of
 * at most 16 bytes; the chunks it is sent are written to the preset's file at EOF.
 */
public class StandInCard implements StateHandler, StatelessEventRegistrationHandler {

	public static final Token PROFILE_ID = () -> "ProfileID";
	public static final Token PROFILE_DATA = () -> "ProfileData";
	public static final Token PROFILE_OFFSET = () -> "Offset";
	public static final Token PROFILE_EOF = () -> "EOF";

	private static final String STATE_FILE = "state.properties";
	private static final String PROFILE_DATA_EVENT = "PROFILE_DATA";
	private static final int CHUNK_SIZE = 16;

	private final File folder;
	private final Set<String> listenedIds = new HashSet<String>();
	private final Map<String, byte[]> received = new HashMap<String, byte[]>();
	private StatelessEventObserver observer;

	/**
	 * @param folder
	 *            the folder of the card's state and presets
	 */
	public StandInCard(File folder) {
		this.folder = folder;
	}

	/**
	 * A chunk of a profile as the card sends and takes it.
	 */
	public static Map<String, Object> chunk(String profileId, byte[] data, int offset, boolean eof) {
		Map<String, Object> chunk = new HashMap<String, Object>();
		chunk.put(PROFILE_ID.tokenName(), profileId);
		chunk.put(PROFILE_DATA.tokenName(), data);
		chunk.put(PROFILE_OFFSET.tokenName(), offset);
		chunk.put(PROFILE_EOF.tokenName(), eof ? 1 : 0);
		return chunk;
	}

	/**
	 * The event service method for getting the event handler of an observer.
	 */
	public StatelessEventRegistrationHandler eventHandlerFor(StatelessEventObserver observer) {
		this.observer = observer;
		return this;
	}

	@Override
	public Object get(String key) {
		Properties state = new Properties();
		File file = new File(folder, STATE_FILE);
		if (file.isFile()) {
			try (Reader reader = new FileReader(file)) {
				state.load(reader);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return state.getProperty(key);
	}

	@Override
	public void addEventListenerById(String id) {
		listenedIds.add(id);
	}

	@Override
	public void dispatchEvent(StatelessEvent event) throws ThrowableContainer {
		Map<String, Object> content = event.getContent();
		String profileId = (String) content.get(PROFILE_ID.tokenName());
		try {
			if (content.containsKey(PROFILE_DATA.tokenName())) {
				receiveChunk(profileId, content);
			} else {
				sendPreset(profileId);
			}
		} catch (Exception e) {
			throw new ThrowableContainer(e);
		}
	}

	private void sendPreset(String profileId) throws Exception {
		File preset = profileId == null ? null : new File(folder, profileId);
		if (preset == null || STATE_FILE.equals(profileId) || !preset.isFile()) {
			throw new NackException(2);
		}
		byte[] bytes = Files.readAllBytes(preset.toPath());
		int offset = 0;
		do {
			int end = Math.min(offset + CHUNK_SIZE, bytes.length);
			if (observer != null && listenedIds.contains(PROFILE_DATA_EVENT)) {
				observer.eventReceived(new StatelessEvent(PROFILE_DATA_EVENT,
						chunk(profileId, Arrays.copyOfRange(bytes, offset, end), offset, end == bytes.length)));
			}
			offset = end;
		} while (offset < bytes.length);
	}

	private void receiveChunk(String profileId, Map<String, Object> chunk) throws IOException {
		byte[] data = (byte[]) chunk.get(PROFILE_DATA.tokenName());
		int offset = (Integer) chunk.get(PROFILE_OFFSET.tokenName());
		byte[] preset = received.containsKey(profileId) ? received.get(profileId) : new byte[0];
		preset = Arrays.copyOf(preset, Math.max(preset.length, offset + data.length));
		System.arraycopy(data, 0, preset, offset, data.length);
		received.put(profileId, preset);
		if ((Integer) chunk.get(PROFILE_EOF.tokenName()) == 1) {
			Files.write(new File(folder, profileId).toPath(), received.remove(profileId));
		}
	}
}
