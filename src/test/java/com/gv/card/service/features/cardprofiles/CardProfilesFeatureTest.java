/*
 * Tests CardProfilesFeature by building it on a StandInCard whose folder is a JUnit temporary
 * folder, with presets 1 "Default" and 2 "Studio", and driving it through get, set and matches as
 * the control system would. The card reads its state from state.properties in that folder and
 * keeps each preset in a file named after it, so tests write those files before asking. The
 * outcome of a write is read back as a status: a get with action type 105 answers an
 * MTFirmwareData whose actionType the tests expect to be 108 after a stored write, 106 after a
 * failed one and 107 while chunks are being sent. Where send behaviour matters, cardAnswering
 * replaces the card's event handler and records each dispatched event in the shared lists, plus
 * the status at that moment when watched is set.
 */
package com.gv.card.service.features.cardprofiles;

import static com.gv.card.service.stub.StandInCard.PROFILE_DATA;
import static com.gv.card.service.stub.StandInCard.PROFILE_EOF;
import static com.gv.card.service.stub.StandInCard.PROFILE_ID;
import static com.gv.card.service.stub.StandInCard.PROFILE_OFFSET;
import static com.gv.card.service.stub.StandInCard.chunk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gv.card.service.commons.device.information.DeviceInformationContainer;
import com.gv.card.service.commons.errors.NackException;
import com.gv.card.service.commons.errors.ThrowableContainer;
import com.gv.card.service.stub.StandInCard;
import com.gv.card.service.tracker.api.event.client.StatelessEvent;
import com.gv.card.service.tracker.api.event.client.StatelessEventRegistrationHandler;
import com.miranda.icontrol.service.MTFirmwareData;
import com.miranda.icontrol.service.MTProfileData;

/**
 * Each request the feature serves, joined to the stand-in card as the example joins it, and the
 * send rules that profile writes rest on.
 */
public class CardProfilesFeatureTest {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so state and preset
	 * files never leak between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by every cardAnswering handler and never cleared on its own, so counts add up across
	 * features built in one test.
	 */
	private final List<StatelessEvent> dispatched = new ArrayList<StatelessEvent>();
	private final List<Integer> statusesAtDispatch = new ArrayList<Integer>();
	/**
	 * The feature whose status each dispatch records; while null, statusesAtDispatch stays empty.
	 */
	private CardProfilesFeature watched;

	/**
	 * The feature on the stand-in card, or on the card's state and the given event handler.
	 */
	private CardProfilesFeature feature(StatelessEventRegistrationHandler eventHandler) {
		// TreeMap keeps the indexes ascending, which is the order presetListAnswersTheIndexes
		// expects.
		Map<Integer, String> presetsMap = new TreeMap<Integer, String>();
		presetsMap.put(1, "Default");
		presetsMap.put(2, "Studio");
		StandInCard card = new StandInCard(folder.getRoot());
		// The state getter answers the card for any observer; with no handler given,
		// card::eventHandlerFor also makes the feature the card's observer, so preset chunks come
		// back to it, while a given handler sends nothing back.
		CardProfilesFeature feature = new CardProfilesFeature(new DeviceInformationContainer("card"),
				observer -> card, eventHandler == null ? card::eventHandlerFor : observer -> eventHandler,
				presetsMap, PROFILE_ID, PROFILE_DATA, PROFILE_EOF, PROFILE_OFFSET);
		feature.init();
		return feature;
	}

	/**
	 * A card that answers each dispatch with the next answer (null: acknowledged), then acknowledges.
	 */
	private StatelessEventRegistrationHandler cardAnswering(ThrowableContainer... answers) {
		// One answer per dispatch in order; once spent, every dispatch is acknowledged. With
		// (busy, null, timeout) the first send is answered busy, the second acknowledged, the
		// third times out and any later one is acknowledged.
		Iterator<ThrowableContainer> next = Arrays.asList(answers).iterator();
		return new StatelessEventRegistrationHandler() {
			@Override
			public void addEventListenerById(String id) {
			}

			@Override
			public void dispatchEvent(StatelessEvent event) throws ThrowableContainer {
				dispatched.add(event);
				if (watched != null) {
					statusesAtDispatch.add(status(watched));
				}
				ThrowableContainer answer = next.hasNext() ? next.next() : null;
				if (answer != null) {
					throw answer;
				}
			}
		};
	}

	private Path file(String name) {
		return folder.getRoot().toPath().resolve(name);
	}

	/**
	 * The status is read right after set returns, so the test expects the whole write to be over
	 * by then.
	 */
	private static int write(CardProfilesFeature feature, List<Map<String, Object>> chunks) {
		feature.set("dProfile", new MTProfileData(null, chunks));
		return status(feature);
	}

	private static int status(CardProfilesFeature feature) {
		return ((MTFirmwareData) feature.get(new MTFirmwareData(105))).actionType;
	}

	/**
	 * "hello" is 5 bytes, so a lastOffset of 5 makes the two chunks follow on; other offsets or
	 * differing ids make them not.
	 */
	private static List<Map<String, Object>> chunks(String firstId, String lastId, int lastOffset) {
		return Arrays.asList(chunk(firstId, "hello".getBytes(), 0, false), chunk(lastId, "world".getBytes(), lastOffset, true));
	}

	@Test
	public void firmwareVersionIsReadFromState() throws IOException {
		CardProfilesFeature feature = feature(null);
		// StandInCard reads this file on every get, so rewriting it changes the next answer; "1.2"
		// lacks a revision and the test expects null.
		Files.write(file("state.properties"), "dfirmVer=1.2.3".getBytes());
		MTFirmwareData firmware = (MTFirmwareData) feature.get(new MTFirmwareData(100));
		assertArrayEquals(new int[] {1, 2, 3, 101},
				new int[] {firmware.major, firmware.minor, firmware.revision, firmware.actionType});
		Files.write(file("state.properties"), "dfirmVer=1.2".getBytes());
		assertNull(feature.get(new MTFirmwareData(100)));
	}

	@Test
	public void handshakeAnswers103AndOtherTypesComeBack() {
		CardProfilesFeature feature = feature(null);
		assertEquals(103, ((MTFirmwareData) feature.get(new MTFirmwareData(102))).actionType);
		// An action type the feature doesn't handle is expected back as the very same object.
		MTFirmwareData unknown = new MTFirmwareData(999);
		assertSame(unknown, feature.get(unknown));
	}

	@Test
	public void presetListAnswersTheIndexes() {
		assertArrayEquals(new Integer[] {1, 2}, (Integer[]) feature(null).get("get_profiles"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void profileIsReadAsItsChunks() throws IOException {
		// 40 bytes, which StandInCard sends as chunks of 16, 16 and 8, hence the 3 chunks
		// expected.
		String preset = "0123456789abcdefghijklmnopqrstuvwxyzABCD";
		Files.write(file("Default"), preset.getBytes());
		List<Map<String, Object>> chunks = (List<Map<String, Object>>) ((MTProfileData) feature(null)
				.get(new MTProfileData(1, null))).data;
		StringBuilder read = new StringBuilder();
		for (Map<String, Object> chunk : chunks) {
			read.append(new String((byte[]) chunk.get(PROFILE_DATA.tokenName())));
		}
		assertEquals(3, chunks.size());
		assertEquals(preset, read.toString());
	}

	@Test
	public void profileIsWrittenOnlyWhenItsChunksFollowOn() throws IOException {
		CardProfilesFeature feature = feature(null);
		// Only this write targets a preset name; each later one uses "Other" and also has a gap,
		// mixed ids or a first offset of 5, and must leave no file.
		assertEquals(108, write(feature, chunks("Studio", "Studio", 5)));
		assertEquals(106, write(feature, chunks("Other", "Other", 6)));
		assertEquals(106, write(feature, chunks("Other", "Studio", 5)));
		assertEquals(106, write(feature, Arrays.asList(chunk("Other", "hello".getBytes(), 5, false), chunk("Other", "world".getBytes(), 10, true))));
		assertEquals("helloworld", new String(Files.readAllBytes(file("Studio"))));
		assertFalse(Files.exists(file("Other")));
	}

	@Test
	public void routingMatchesOnlyTheFeatureKeys() {
		CardProfilesFeature feature = feature(null);
		for (Object key : new Object[] {new MTFirmwareData(100), new MTProfileData(1, null), "dProfile", "get_profiles"}) {
			assertTrue(feature.matches(key));
		}
		// The state key is not routed to the feature.
		assertFalse(feature.matches("dfirmVer"));
	}

	@Test
	public void busyNackAndTimeoutAreSentAgainAtMostTwiceInAll() {
		ThrowableContainer busy = new ThrowableContainer(new NackException(1));
		ThrowableContainer timeout = new ThrowableContainer(new TimeoutException());
		watched = feature(cardAnswering(busy, null, timeout));
		// Two chunks take four sends: busy then resend, timeout then resend, with 107 reported at
		// each.
		assertEquals(108, write(watched, chunks("Studio", "Studio", 5)));
		assertEquals(Arrays.asList(107, 107, 107, 107), statusesAtDispatch);
		dispatched.clear();
		// The first chunk times out and is sent again; the busy answer to that second send ends
		// the write with 106 after two dispatches.
		assertEquals(106, write(feature(cardAnswering(timeout, busy)), chunks("Studio", "Studio", 5)));
		assertEquals(2, dispatched.size());
	}

	@Test
	public void refusedChunkStopsTheWriteWith106() {
		ThrowableContainer refused = new ThrowableContainer(new NackException(2));
		// Code 2 is not busy, so the chunk is not sent again.
		assertEquals(106, write(feature(cardAnswering(refused)), chunks("Studio", "Studio", 5)));
		assertEquals(1, dispatched.size());
		ThrowableContainer busyAndMore = new ThrowableContainer(new NackException(1), new IllegalStateException());
		assertEquals(106, write(feature(cardAnswering(busyAndMore)), chunks("Studio", "Studio", 5)));
		// The count includes the previous write's one dispatch, so a busy NACK held together with
		// another throwable was not sent again either.
		assertEquals(2, dispatched.size());
	}
}
