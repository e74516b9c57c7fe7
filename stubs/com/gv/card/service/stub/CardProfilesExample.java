package com.gv.card.service.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import com.gv.card.service.commons.device.information.DeviceInformationContainer;
import com.gv.card.service.features.cardprofiles.CardProfilesFeature;
import com.gv.card.service.features.cardprofiles.common.CardProfilesTokens;
import com.miranda.icontrol.service.MTFirmwareData;
import com.miranda.icontrol.service.MTProfileData;

/**
 * Stand-in for the card service platform that loads the feature: joins the real
 * CardProfilesFeature to a StandInCard on the folder of the first argument, with the presets map
 * of the other arguments (index=preset name), calls init(), prints getInfo(), then routes the
 * request of each line of standard input through matches(key) to get or set, printing the answer.
 */
public class CardProfilesExample {

	public static void main(String[] args) throws IOException {
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.INFO);

		File folder = new File(args[0]);
		Map<Integer, String> presetsMap = new TreeMap<Integer, String>();
		for (String arg : Arrays.asList(args).subList(1, args.length)) {
			String[] preset = arg.split("=", 2);
			presetsMap.put(Integer.valueOf(preset[0]), preset[1]);
		}
		StandInCard card = new StandInCard(folder);
		CardProfilesFeature feature = new CardProfilesFeature(new DeviceInformationContainer(folder.getName()),
				observer -> card, card::eventHandlerFor, presetsMap, StandInCard.PROFILE_ID,
				StandInCard.PROFILE_DATA, StandInCard.PROFILE_EOF, StandInCard.PROFILE_OFFSET);
		feature.init();
		System.out.println(feature.getInfo());

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String answer = route(feature, line.trim());
			if (answer != null) {
				System.out.println(answer);
			}
		}
	}

	/**
	 * @return the line to print, or null for a set
	 */
	@SuppressWarnings("unchecked")
	private static String route(CardProfilesFeature feature, String line) {
		String[] words = line.split(" +");
		Object key = line;
		if (words[0].equals("firmware")) {
			key = new MTFirmwareData(Integer.parseInt(words[1]));
		} else if (words[0].equals("profile")) {
			key = new MTProfileData(Integer.valueOf(words[1]), null);
		} else if (words[0].equals("set")) {
			key = CardProfilesTokens.PROFILE.tokenName();
		}
		if (!feature.matches(key)) {
			return "no feature matches " + line;
		}

		if (words[0].equals("set")) {
			List<Map<String, Object>> chunks = new ArrayList<Map<String, Object>>();
			for (int i = 2; i < words.length; i++) {
				String[] chunk = words[i].split(":", 2);
				chunks.add(StandInCard.chunk(words[1], chunk[1].getBytes(StandardCharsets.UTF_8),
						Integer.parseInt(chunk[0]), i == words.length - 1));
			}
			feature.set(key, new MTProfileData(null, chunks));
			return null;
		}
		Object answer = feature.get(key);
		if (answer instanceof MTFirmwareData) {
			MTFirmwareData firmware = (MTFirmwareData) answer;
			return firmware.actionType + " " + firmware.major + "." + firmware.minor + "." + firmware.revision;
		}
		if (answer instanceof MTProfileData) {
			List<Map<String, Object>> chunks = (List<Map<String, Object>>) ((MTProfileData) answer).data;
			if (chunks == null) {
				return "null";
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (Map<String, Object> chunk : chunks) {
				byte[] data = (byte[]) chunk.get(StandInCard.PROFILE_DATA.tokenName());
				bytes.write(data, 0, data.length);
			}
			return chunks.size() + " chunks: " + new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
		return answer instanceof Object[] ? Arrays.toString((Object[]) answer) : String.valueOf(answer);
	}
}
