/*
 * Serves firmware-version, profile-list and profile read/write requests for one card by
 * translating get/set calls into stateless events and collecting the card's reply chunks. A
 * profile read dispatches a request, then polls chunks that eventReceived pushes into a bounded
 * queue until a validated EOF chunk arrives or a poll times out. A write validates the chunk list
 * and dispatches each chunk with retries. Reads and writes are serialized by a one-permit
 * semaphore and report progress through the shared profileActionStatus field. init must run first,
 * because it assigns the event handler that every send uses.
 */
package com.gv.card.service.features.cardprofiles;

import com.gv.card.service.apis.platform.features.StatelessEventFeature;
import com.gv.card.service.commons.device.information.DeviceInformationContainer;
import com.gv.card.service.commons.errors.NackException;
import com.gv.card.service.commons.errors.ThrowableContainer;
import com.gv.card.service.commons.key.Token;
import com.gv.card.service.features.cardprofiles.common.CardProfilesTokens;
import com.gv.card.service.features.common.AbstractFeature;
import com.gv.card.service.tracker.api.dispatcher.TrackerDispatcherInterceptor;
import com.gv.card.service.tracker.api.event.client.StatelessEvent;
import com.gv.card.service.tracker.api.event.client.StatelessEventObserver;
import com.gv.card.service.tracker.api.event.client.StatelessEventRegistrationHandler;
import com.gv.card.service.tracker.api.state.client.StateHandler;
import com.gv.card.service.tracker.api.state.client.StateObserver;
import com.miranda.icontrol.service.MTFirmwareData;
import com.miranda.icontrol.service.MTProfileData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Card profiles feature service. This service provides profile retrieval
 * and update services. <br>
 * It also answers firmware version and profile action status requests.
 */
public class CardProfilesFeature extends AbstractFeature implements StatelessEventFeature, TrackerDispatcherInterceptor {
	
	private static final Logger log = Logger.getLogger(CardProfilesFeature.class);
	/**
	 * The total number of send attempts per event, not extra retries. With the default 2, the loop
	 * in sendMessageWithRetry runs for nrRetries 0 and 1 and then stops. With 0, nothing is sent
	 * and the send counts as failed.
	 */
	private static final int MAX_RETRY_ON_NACK_BUSY = Integer.getInteger("services.max.retry.on.nack.busy.count", 2);
	private final int QUEUE_CAPACITY = 1024;
	/**
	 * Both timeouts are in milliseconds. eventReceived waits up to 10 s for room in a full queue,
	 * and getProfile ends its read after 10 s with no chunk.
	 */
	private final int QUEUE_PUSH_TIMEOUT = 10000;
	private final int QUEUE_POLL_TIMEOUT = 10000;
	
	private final Token PROFILE_ID;
	private final Token PROFILE_DATA;
	private final Token PROFILE_OFFSET;
	private final Token PROFILE_EOF;
	
	private Function<StatelessEventObserver, StatelessEventRegistrationHandler> eventHandlerGetter;
	private StatelessEventRegistrationHandler eventHandler;
	private DeviceInformationContainer info;
	/**
	 * Holds 107 while a write is running, 108 after a successful send, and 106 on the failure
	 * paths below. A firmware request with actionType 105 returns this value.
	 */
	private int profileActionStatus;
	
	private Map<Integer, String> presetsMap;
	/**
	 * One permit, so a read and a write never interleave their chunks or overwrite each other's
	 * status. Both paths release it in finally.
	 */
	private final Semaphore profileSemaphore = new Semaphore(1);
	
	/**
	 * Filled by eventReceived on the event thread and drained only by getProfile.
	 */
	private BlockingQueue<Map<String, Object>> queue;
	
	/**
	 * Card Profile feature constructor.
	 * 
	 * @param info
	 *            device information
	 * @param stateHandlerGetter 
	 * 			  state service method for getting state handler
	 * @param eventHandlerGetter
	 *            stateless event service method for getting event listener
	 * @param presetsMap
	 * 			  map of Presets ID
	 * @param profileIdToken
	 *            profile id token
	 * @param profileDataToken
	 *            profile data bytes token
	 * @param profileEofToken
	 *            EOF parameter token
	 * @param profileOffsetToken
	 *            byte offset token
	 */
	public CardProfilesFeature(DeviceInformationContainer info,
			Function<StateObserver, StateHandler> stateHandlerGetter,
			Function<StatelessEventObserver, StatelessEventRegistrationHandler> eventHandlerGetter,
			Map<Integer, String> presetsMap,
			Token profileIdToken,
			Token profileDataToken,
			Token profileEofToken,
			Token profileOffsetToken) {
		
		super(stateHandlerGetter);
		
		this.eventHandlerGetter = eventHandlerGetter;
		this.info = info;
		this.presetsMap = presetsMap;
		this.PROFILE_ID = profileIdToken;
		this.PROFILE_DATA = profileDataToken;
		this.PROFILE_OFFSET = profileOffsetToken;
		this.PROFILE_EOF = profileEofToken;
		
		queue = new ArrayBlockingQueue<Map<String, Object>>(QUEUE_CAPACITY);
	}	
	
	@Override
	public String getInfo() {
		return CardProfilesFeature.class.getSimpleName();
	}

	@Override
	public void init() {
		// Until this runs, eventHandler is null, and sendMessage's generic catch turns the
		// resulting failure into status 106.
		eventHandler =  eventHandlerGetter.apply(this);
		eventHandler.addEventListenerById("PROFILE_DATA");
	}

	@Override
	public boolean matches(Object key) {
		// Firmware and profile requests are matched by type, and token keys by equality with the
		// token strings.
		if(key instanceof MTFirmwareData || key instanceof MTProfileData) {
			return true;
		}
		else {
			if(CardProfilesTokens.PROFILE.tokenName().equals(key)) {
				return true;
			}
			else if (CardProfilesTokens.GET_PROFILES.tokenName().equals(key)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public void eventReceived(StatelessEvent event) throws Exception {
		
		if(log.isDebugEnabled()) {
			log.debug("[eventReceived] " + event.getId() + " " + event.getContent());
		}
		// The event content itself is queued; getProfile later treats it as one profile chunk.
		queue.offer(event.getContent(), QUEUE_PUSH_TIMEOUT, TimeUnit.MILLISECONDS);
	}	
	
	@Override
	public Object get(Object key) {
		if(log.isDebugEnabled()) {
			log.debug("[get] key=" + key);
		}
		
		// firmware data request
		if(key instanceof MTFirmwareData) {
			return getMTFirmwareDataRequest((MTFirmwareData)key);
		}
		// profile data request
		else if(key instanceof MTProfileData) {
			return getProfile((MTProfileData)key);
		}
		else if(CardProfilesTokens.GET_PROFILES.tokenName().equals(key.toString())) {	
			return getProfileIndexes();
		}
		
		// Unknown keys, including the PROFILE token, which is only handled by set, yield null.
		return null;
	}

	@Override
	public void set(Object key, Object value) {

		if(log.isDebugEnabled()) {
			log.debug("[set] key=" + key + " value=" + value);
		}
		
		// Any other key, or a value that is not an MTProfileData, is ignored without changing
		// status.
		if(CardProfilesTokens.PROFILE.tokenName().equals(key) && value instanceof MTProfileData) {
			setProfile((MTProfileData) value);
		}
	}	
	
	private Integer[] getProfileIndexes() {
		// The order of the array follows the map's own key iteration.
		return presetsMap.keySet().toArray(new Integer[] {});
	}

	private Object getProfile(MTProfileData pData) {
		
		try {
			List<Map<String, Object>> result;
			profileSemaphore.acquireUninterruptibly();
			
			List<Map<String, Object>> receivedChunks = new ArrayList<Map<String, Object>>();
			// Drops chunks left from earlier traffic so only replies to this request are
			// validated.
			queue.clear();
			
			// request the profile by its preset name
			boolean wasSentOK = sendMessageWithRetry(
					new StatelessEvent(null, Collections.singletonMap(
							PROFILE_ID.tokenName(), presetsMap.get(pData.presetID))));

			result = null;
			boolean isAccumulating = true;
			// The loop ends when a poll times out or is interrupted, or when an EOF chunk
			// completes a valid list. An EOF chunk that fails validation keeps the loop polling
			// until the next timeout.
			while (wasSentOK && isAccumulating) {
				Map<String, Object> profileMessage = null;
				try {
					profileMessage = queue.poll(QUEUE_POLL_TIMEOUT, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt(); // preserve interruption flag
				}
				if (profileMessage != null) {
					receivedChunks.add(profileMessage);
					if (((Integer) profileMessage.get(PROFILE_EOF.tokenName())) == 1) {
						// if this was the last one, compare to all the rest for an ID and data match
						if (isProfileDataValid(receivedChunks)) {
							result = receivedChunks;
							isAccumulating = false;
						}
					}
				} else {
					// null is returned, terminate loop
					isAccumulating = false;
				}
			}
			
			// result stays null when the request failed or no valid list arrived, so the caller
			// gets the preset ID with null data.
			return new MTProfileData(pData.presetID, result);
		} finally {
			profileSemaphore.release();
		}
	}

	private MTFirmwareData getMTFirmwareDataRequest(MTFirmwareData fdata) {
		
		// actionType 100 reads the firmware version, 102 answers with 103, and 105 reports
		// profileActionStatus. Any other request is returned unchanged.
		if(fdata.actionType == 100) {
			fdata = getFirmwareData();
		} else if(fdata.actionType == 102) {
			fdata = new MTFirmwareData(103);
		}else if(fdata.actionType == 105) {
			fdata = new MTFirmwareData(profileActionStatus);
		}
		
		return fdata;
	}	

	private MTFirmwareData getFirmwareData() {
		
		MTFirmwareData fw = null;
		String firmwareData = (String) getStateHandler().get(CardProfilesTokens.CARD_FIRMWARE_VERSION.tokenName());
		if (firmwareData != null) {
			// For example, "2.10.4" splits into three fields and becomes MTFirmwareData(2, 10, 4,
			// 101). A missing version or one without exactly three fields gives null, and a
			// non-numeric field makes parseInt throw.
			String[] fwfields = firmwareData.split("\\.");
			if (fwfields.length == 3) {
				fw = new MTFirmwareData(Integer.parseInt(fwfields[0]), Integer.parseInt(fwfields[1]), Integer.parseInt(fwfields[2]), 101);
			}
		}

		return fw;
	}

	@SuppressWarnings("unchecked")
	private void setProfile(MTProfileData value) {
		// Set before waiting on the semaphore so that a status query during the wait reads 107. It
		// is set again after acquiring because a read holding the permit may have changed it to
		// 108.
		profileActionStatus = 107; 
		try {
			profileSemaphore.acquireUninterruptibly();
			
			profileActionStatus = 107;
			// A null value or non-list data leaves the status at 107.
			if (value != null && value.data instanceof List<?>) {
				// An empty list skips validation, which would fail on get(0). The loop in
				// sendAllProfileMessages then sends nothing and sets 108.
				if (((List<?>) value.data).isEmpty() || isProfileDataValid((List<Map<String, Object>>)value.data)) {
					sendAllProfileMessages((List<Map<String, Object>>) value.data);
				} else {
					profileActionStatus = 106;
				}
			}
		} finally {
			profileSemaphore.release();
		}
	}
	
	private void sendAllProfileMessages(List<Map<String, Object>> data) {
		for (Map<String, Object> map : data) {
			if (log.isDebugEnabled()) {
				log.debug("[sendProfileMessages] card:"+ info.getCardUniqueId() + " data:" + map);
			}
			// The first chunk that cannot be sent stops the write with 106. Chunks sent before it
			// stay sent.
			boolean isSentOK = sendMessageWithRetry(new StatelessEvent(null, map));
			if (! isSentOK) {
				profileActionStatus = 106;
				return;
			}
			
			try {
				// Paces chunks 50 ms apart, so 20 chunks take at least about one second beyond the
				// dispatch time.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				log.trace("[sendProfileMessages]", e);
				Thread.currentThread().interrupt(); // preserve interruption flag
			}
		}
		profileActionStatus = 108;
	}
	
	private boolean sendMessageWithRetry(StatelessEvent statelessEvent) {
		boolean shouldRetry = true;
		int nrRetries = 0;
		while(nrRetries++ < MAX_RETRY_ON_NACK_BUSY && shouldRetry) {
			if(log.isDebugEnabled()) {
				log.debug("[sendMessageWithRetry] nrRetries=" + nrRetries + " event: " + statelessEvent.getId() + " " + statelessEvent.getContent());
			}
			shouldRetry = sendMessage(statelessEvent);
		}
		
		if(shouldRetry) {
			profileActionStatus = 106;
		}
		
		// Succeeds only when the last attempt asked for no retry and no attempt left 106. An
		// attempt that fails without requesting a retry reaches this check as shouldRetry false
		// with status 106.
		return !shouldRetry && profileActionStatus != 106;
	}	
	
	private boolean sendMessage(StatelessEvent statelessEvent) {
		
		boolean shouldRetry = false;
		try {
			eventHandler.dispatchEvent(statelessEvent);
			// A write in progress (107) reports 108 only when its last chunk is sent.
			if (profileActionStatus != 107) {
				profileActionStatus = 108;
			}
			
		} catch (ThrowableContainer container) {
			if (log.isDebugEnabled()) {
				log.debug("[sendMessage] received ThrowableContainer exception: " + container.getMessage());
			}
			
			// Counts the exception types handled below. If the container holds anything else, for
			// example a busy nack plus an unrelated exception (2 > 1), there is no retry and the
			// status becomes 106.
			int contentCounter = 0;
			NackException nackException = (NackException) container.get(NackException.class);
			if (nackException != null) {
				contentCounter++;
				// nack code 1: device busy, worth retrying
				if(nackException.getNackCode() == 1) {
					shouldRetry = true;
				}
				else {
					shouldRetry = false;
					profileActionStatus = 106;
				}
			}
			// A timeout requests a retry even after a non-busy nack set 106. The status then stays
			// 106 unless a later attempt succeeds and overwrites it.
			TimeoutException timeoutException = (TimeoutException) container.get(TimeoutException.class);
			if (timeoutException != null) {
				contentCounter++;
				shouldRetry = true;
			}
			if (container.getContentCount() > contentCounter) {
				shouldRetry = false;
				profileActionStatus = 106;
			}
		} catch (Exception e) {
			shouldRetry = false;
			profileActionStatus = 106;
			log.error("[sendMessage]", e);
		}
		
		return shouldRetry;
	}
	
	/**
	 * Chunks must be contiguous and share one profile ID. For example, lengths 100, 100 and 40
	 * need offsets 0, 100 and 200. Middle chunks must carry the same EOF value as the first chunk,
	 * and the last chunk must carry 1. A single-chunk list only needs offset 0.
	 */
	private boolean isProfileDataValid(List<Map<String, Object>> profileData) {
		Map<String, Object> firstItem = profileData.get(0);
		int offset = (Integer) firstItem.get(PROFILE_OFFSET.tokenName());
		String profileID = (String) firstItem.get(PROFILE_ID.tokenName());
		int profileDataLength = ((byte[])firstItem.get(PROFILE_DATA.tokenName())).length;
		int eof = (Integer) firstItem.get(PROFILE_EOF.tokenName());
		
		// A first chunk must start at offset 0.
		if (offset != 0) {
			return false;
		}

		for (int idx = 1; idx < profileData.size(); idx++) {
			Map<String, Object> currentItem = profileData.get(idx);
			int currentOffset = (Integer) currentItem.get(PROFILE_OFFSET.tokenName());
			String currentID = (String) currentItem.get(PROFILE_ID.tokenName());
			int currentDataLength = ((byte[])currentItem.get(PROFILE_DATA.tokenName())).length;
			int currentEof = (Integer) currentItem.get(PROFILE_EOF.tokenName());

			if (idx == profileData.size() - 1) {
				eof = 1;
			}

			if (currentOffset != offset + profileDataLength || !Objects.equals(currentID, profileID) || currentEof != eof) {
				return false;
			} else {
				offset = currentOffset;
				profileDataLength = currentDataLength;
			}
		}
		return true;
	}

	@Override
	public Map<Object, Object> getAll() {
		// Bulk reads are not answered; this always returns null.
		return null;
	}
}
