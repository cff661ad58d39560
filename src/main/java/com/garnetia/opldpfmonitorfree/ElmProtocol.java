/*
 * Runs a command-and-reply exchange with an adapter driven by AT commands. The caller takes each
 * outgoing string from nextCommand and passes the raw reply bytes to onResponse. onResponse sorts
 * the ASCII reply into a few cases and hands any 7E8 frame to parseFrame. It then uses the state
 * field to pick the next command, moving from AT setup through the 1A9A, 1A90 and 1A97 reads to
 * polling in state 100. parseFrame assembles messages in responseBytes, which persists across
 * calls, and turns decoded id/value pairs into Handler messages. A one-second FrameRateTimer
 * reports the number of frames per tick until stop or a long silence cancels it.
 */
package com.garnetia.opldpfmonitorfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

class ElmProtocol {
	private Handler handler;

	private Context context;

	/**
	 * Data bytes of the message being assembled, without the 7E8 id and the frame-type byte;
	 * parseFrame fills it and the state machine reads it after that call.
	 */
	private List<Integer> responseBytes = new ArrayList<>();
	/**
	 * True once responseBytes holds a whole message; state 30 also clears it before each of its
	 * early returns.
	 */
	private Boolean messageComplete = false;
	private List<String> responseLines = new ArrayList<>();
	private int reserved = 0;
	/**
	 * Declared message length: the frame-type value for a single frame, or token 2 of a 0x10 first
	 * frame; state 30 uses it to stop before padding bytes.
	 */
	private int expectedLength = 0;
	/**
	 * Set on every reply and cleared by stop; the timer task sends reports only while it is true.
	 */
	private boolean running = false;
	/**
	 * Next string to send; nextCommand empties it after taking it, so a reply that sets nothing
	 * leaves nothing queued.
	 */
	private String command;
	private String lastCommand = "";
	/**
	 * Position in the exchange; the values are the case labels in onResponse, not a contiguous
	 * range.
	 */
	private int state;
	private int nonce = 0;

	private boolean ready = false;
	private boolean busy = false;
	private int errorCount;
	private int retryCount;

	public String buffer = "";

	/**
	 * Frames parsed since the last timer tick; atomic because the Timer thread reads and resets it
	 * while parseFrame increments it.
	 */
	private final AtomicInteger frameCount = new AtomicInteger();
	private int idleCount;
	/**
	 * Printable bytes from 1A97 replies; nothing in this class resets it, so repeated 1A97 replies
	 * keep adding to it.
	 */
	String asciiBuffer = "";
	private int sampleCount = 0;

	private int mode;
	private SharedPreferences preferences;

	/**
	 * Takes priority over command in nextCommand and leaves command untouched when used.
	 */
	private String queuedCommand;

	private boolean enabled = false;

	private boolean paused = false;

	/**
	 * Starts the one-second frame-rate timer at once and primes command with AT Z, so the first
	 * nextCommand call sends it while state is still 0.
	 */
	ElmProtocol(Handler handler, Context context, int mode) {
		this.mode = mode;
		this.running = true;
		this.handler = handler;
		state = 0;
		frameRateTimer = new FrameRateTimer(1);
		queuedCommand = "";
		command = "AT Z";
		this.context = context;
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		nonce = new Random().nextInt();
	}

	private static ValueEncoder encoder = new ValueEncoder();
	/**
	 * Posts a message whose bundle holds only the int BT_state; a decoded value goes out as its
	 * own message just before its state code.
	 */
	private void sendState(int idx) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("BT_state", idx);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private void sendIntMessage(int value, String key) {
		Message msg = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt(key, value);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * Null until state 30 accepts a 1A97 reply; before then any decode in parseFrame throws, and
	 * the catch there drops the reply.
	 */
	private PidCycler frameDecoder;

	/**
	 * Expects a line such as 7E8 10 14 ...: token 1 is the frame type, and token 0 is not checked
	 * here. Every call counts one frame for the rate timer and zeroes errorCount.
	 */
	private void parseFrame(String line) {
		errorCount = 0;
		frameCount.incrementAndGet();

		String[] tokens = line.split(" ");
		int frameType = Integer.parseInt(tokens[1], 16);

		// The second token selects the frame type. Below 0x10 is a single frame of that length
		// with data from token 2. Exactly 0x10 starts a new message whose length is in token 2.
		// 0x11 to 0x2F append to the current message. 0x30 and above are ignored.
		if (frameType < 16) {
			// Every token after the type is kept, padding included, and expectedLength records how
			// many are real; 7E8 03 5A 97 41 00 00 keeps five bytes with expectedLength 3.
			responseBytes.clear();
			expectedLength = frameType;
			messageComplete = true;
			for (int i = 2; i < tokens.length; i++) {
				responseBytes.add(Integer.parseInt(tokens[i], 16));
			}
		} else if (frameType == 16) {
			responseBytes.clear();
			// The first frame's length byte counts the whole message, and its own data starts at
			// token 3.
			expectedLength = Integer.parseInt(tokens[2], 16);
			for (int i = 3; i < tokens.length; i++) {
				responseBytes.add(Integer.parseInt(tokens[i], 16));
			}
			messageComplete = false;
		} else if ((frameType > 16) & (frameType < 0x30)) {
			// Worked example: expectedLength 20 gives (20 - 7) / 7 = 1, so frame 0x21 leaves
			// messageComplete false and 0x22 or later sets it true. The 6 is the data carried by the
			// 0x10 frame and the 7 the data per follow-on frame, so the last of them is number
			// (expectedLength - 6 - 1) / 7 counted from 0.
			if ((frameType - 0x21) < (expectedLength - 7) / 7) {
				for (int i = 2; i < tokens.length; i++) {
					responseBytes.add(Integer.parseInt(tokens[i], 16));
					messageComplete = false;
				}
			} else {
				for (int i = 2; i < tokens.length; i++) {
					responseBytes.add(Integer.parseInt(tokens[i], 16));
					messageComplete = true;
				}
			}
		}
		// A complete message now sits in responseBytes. onResponse clears messageComplete again
		// before returning, so it holds for one response only.
		if (messageComplete) {
			// Any exception while decoding is swallowed, including a null frameDecoder, an empty
			// responseBytes or an odd-length result, so a bad reply just sends no messages.
			try {
				int[] responseArray, resultArray;
				// The first data byte picks which id mapping decodes the reply; any other first
				// byte ends here without decoding.
				switch (responseBytes.get(0)) {
					case 0x62:

						break;
					case 0x63:
						responseArray = new int[responseBytes.size()];
						for (int i = 0; i < responseBytes.size(); i++) {
							responseArray[i] = responseBytes.get(i);
						}
						// decodeResponse returns a flat array read as id/value pairs. An id of 0
						// is skipped, and each other listed id sends its value under a key,
						// followed by a state code.
						resultArray = frameDecoder.decodeResponse(responseArray);
						for (int i = 0; i < resultArray.length; i += 2) {
							if (resultArray[i] != 0) {
								switch (resultArray[i]) {
									case 1:
										sendIntMessage(resultArray[i + 1], "4heZaP");
										sendState(13);
										break;
									case 2:
										sendIntMessage(resultArray[i + 1], "4heZaP");
										sendState(13);
										break;
									case 3:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 4:
										sendIntMessage(resultArray[i + 1], "Phet4a");
										sendState(24);
										break;
									case 5:
										sendIntMessage(resultArray[i + 1], "Phet4a");
										sendState(24);
										break;
									case 6:
										sendIntMessage(resultArray[i + 1], "Phet4a");
										sendState(24);
										break;
									case 7:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 8:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 9:
										sendIntMessage(resultArray[i + 1], "zECe8e");
										sendState(14);
										break;
									case 10:
										sendIntMessage(resultArray[i + 1], "gUrU3h");
										sendState(12);
										break;
									case 11:
										sendIntMessage(resultArray[i + 1], "zECe8e");
										sendState(14);
										break;
									case 12:
										sendIntMessage(resultArray[i + 1], "zECe8e");
										sendState(14);
										break;
									case 13:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 14:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
								}
							}
						}
						// fall through: 0x63 replies are also decoded with the 0x64 mapping
					case 0x64:
						responseArray = new int[responseBytes.size()];
						for (int i = 0; i < responseBytes.size(); i++) {
							responseArray[i] = responseBytes.get(i);
						}
						resultArray = frameDecoder.decodeResponse(responseArray);
						for (int i = 0; i < resultArray.length; i += 2) {
							if (resultArray[i] != 0) {
								switch (resultArray[i]) {
									case 1:
										sendIntMessage(resultArray[i + 1], "Phet4a");
										sendState(24);
										break;
									case 2:
										sendIntMessage(resultArray[i + 1], "4heZaP");
										sendState(13);
										break;
									case 3:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 4:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 5:
										sendIntMessage(resultArray[i + 1], "4heZaP");
										sendState(13);
										break;
									case 6:
										sendIntMessage(resultArray[i + 1], "Phet4a");
										sendState(24);
										break;
									case 7:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 8:
										sendIntMessage(resultArray[i + 1], "Phet4a");
										sendState(24);
										break;
									case 9:
										sendIntMessage(resultArray[i + 1], "zECe8e");
										sendState(14);
										break;
									case 10:
										sendIntMessage(resultArray[i + 1], "zECe8e");
										sendState(14);
										break;
									case 11:
										sendIntMessage(resultArray[i + 1], "zECe8e");
										sendState(14);
										break;
									case 12:
										sendIntMessage(resultArray[i + 1], "gUrU3h");
										sendState(12);
										break;
									case 13:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 14:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
								}
							}
						}
						return;
					// The same id can mean different keys here and in the generic mapping below;
					// id 2, for example, goes to Phet4a here and to Am7ueD9h there.
					case 0x61:
						responseArray = new int[responseBytes.size()];
						for (int i = 0; i < responseBytes.size(); i++) {
							responseArray[i] = responseBytes.get(i);
						}
						resultArray = frameDecoder.decodeResponse(responseArray);
						for (int i = 0; i < resultArray.length; i += 2) {
							if (resultArray[i] != 0) {
								switch (resultArray[i]) {
									case 1:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 2:
										sendIntMessage(resultArray[i + 1], "Phet4a");
										sendState(24);
										break;
									case 3:
										sendIntMessage(resultArray[i + 1], "4heZaP");
										sendState(13);
										break;
									case 4:
										sendIntMessage(resultArray[i + 1], "Phet4a");
										sendState(24);
										break;
									case 5:
										sendIntMessage(resultArray[i + 1], "4heZaP");
										sendState(13);
										break;
									case 6:
										sendIntMessage(resultArray[i + 1], "gUrU3h");
										sendState(12);
										break;
									case 7:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 8:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 9:
										sendIntMessage(resultArray[i + 1], "Phet4a");
										sendState(24);
										break;
									case 10:
										sendIntMessage(resultArray[i + 1], "zECe8e");
										sendState(14);
										break;
									case 11:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 12:
										sendIntMessage(resultArray[i + 1], "zECe8e");
										sendState(14);
										break;
									case 13:
										sendIntMessage(resultArray[i + 1], "4reZeV");
										sendState(22);
										break;
									case 15:
										sendIntMessage(resultArray[i + 1], "zECe8e");
										sendState(14);
										break;
								}
							}
						}
						break;
					default:
						return;
				}
				// 0x61 and 0x62 replies are decoded with the generic mapping as well
				responseArray = new int[responseBytes.size()];
				for (int i = 0; i < responseBytes.size(); i++) {
					responseArray[i] = responseBytes.get(i);
				}
				resultArray = frameDecoder.decodeResponse(responseArray);
				for (int i = 0; i < resultArray.length; i += 2) {
					if (resultArray[i] == 0) {
						continue;
					} else {
						switch (resultArray[i]) {
							case 1:
								sendIntMessage(resultArray[i + 1], "4heZaP");
								sendState(13);
								break;
							case 2:
								sendIntMessage(resultArray[i + 1], "Am7ueD9h");
								sendState(15);
								break;
							case 3:
								sendIntMessage(resultArray[i + 1], "4reZeV");
								sendState(22);
								break;
							case 4:
								sendIntMessage(resultArray[i + 1], "Phet4a");
								sendState(24);
								break;
							case 5:
								sendIntMessage(resultArray[i + 1], "Phet4a");
								sendState(24);
								break;
							case 6:
								sendIntMessage(resultArray[i + 1], "Phet4a");
								sendState(24);
								break;
							case 7:
								sendIntMessage(resultArray[i + 1], "4reZeV");
								sendState(22);
								break;
							case 8:
								sendIntMessage(resultArray[i + 1], "4reZeV");
								sendState(22);
								break;
							case 9:
								sendIntMessage(resultArray[i + 1], "zECe8e");
								sendState(14);
								break;
							case 10:
								sendIntMessage(resultArray[i + 1], "gUrU3h");
								sendState(12);
								break;
							case 11:
								sendIntMessage(resultArray[i + 1], "zECe8e");
								sendState(14);
								break;
							case 12:
								sendIntMessage(resultArray[i + 1], "zECe8e");
								sendState(14);
								break;
							case 15:
								sendIntMessage(resultArray[i + 1], "4reZeV");
								sendState(22);
								break;
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Decodes the bytes as ASCII, where bytes above 0x7F become the replacement character, so the
	 * contains checks in onResponse only match ASCII text.
	 */
	private String bytesToString(List<Byte> buffer) {
		Charset ascii = Charset.forName("ASCII");
		byte[] bytes = new byte[buffer.size()];
		int byteIndex = 0;
		for (byte item : buffer) {
			bytes[byteIndex++] = item;
		}
		return new String(bytes, ascii);
	}

	/**
	 * Sends a string under BT_Message; used for the adapter name, the 1A90 result and asciiBuffer.
	 */
	private void sendTextMessage(String message) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("BT_Message", message);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	/**
	 * Handles CAN ERROR replies: it counts them and requeues cmd until retryCount passes
	 * MathUtils.retryLimit. After that it reports state 16 and leaves command empty. A good 7E8
	 * reply in the calling state sets retryCount back to zero.
	 */
	private void retryCommand(String cmd) {
		retryCount++;
		if (retryCount > MathUtils.retryLimit) {
			sendState(16);
		} else {
			command = cmd;
		}
	}

	private void resetIdleCount() {
		idleCount = 0;
	}

	/**
	 * Same pattern for NO DATA and malformed replies, reported as state 17. parseFrame zeroes
	 * errorCount on every 7E8 frame, so only consecutive replies without such a frame can push it
	 * past the limit.
	 */
	private void failCommand(String cmd) {
		errorCount++;
		if (errorCount > MathUtils.retryLimit) {
			sendState(17);
		} else {
			command = cmd;
		}
	}

	/**
	 * Blocks the calling thread for the obdDelay preference, then returns the string to send. The
	 * command field is taken once and also recorded in lastCommand.
	 */
	String nextCommand() {
		String full;
		if (queuedCommand != "") {
			full = queuedCommand;
			queuedCommand = "";
		} else {
			full = command;
			lastCommand = command;
			command = "";
		}
		// A stored 0 means the 25 ms default and a negative value skips the sleep; text that is
		// not an int throws NumberFormatException to the caller.
		int delay = Integer.parseInt(preferences.getString("obdDelay", "0"));
		if (delay == 0) {
			delay = 25;
		}
		if (delay > 0) {
			try {
				Thread.sleep(delay);
			} catch (Exception ignore) {}
		}
		return full;
	}

	/**
	 * Called with each adapter reply. It classifies the reply, then the switch on state sets
	 * command for the next nextCommand call and moves state on.
	 */
	void onResponse(List<Byte> buffer)
	{
		running = true;
		idleCount = 0;
		Boolean ok = false, canError = false, noData = false; String moduleName = "";
		String response = bytesToString(buffer);
		resetIdleCount();
		// The checks are ordered and exclusive, so the frame parser runs only when the reply has
		// none of OK, ?, ELM, CAN ERROR or NO DATA; an unrecognised reply leaves every flag false.
		if (response.contains("OK")) {
			ok = true;
			moduleName = "";
			canError = false;
			noData = false;
		} else if (response.contains("?")) {
			ok = false;
		} else if (response.contains("ELM")) {
			// adapter identification string
			moduleName = response;
			ok = false;
			canError = false;
			noData = false;
		} else if (response.contains("CAN ERROR")) {
			canError = true;
		} else if (response.contains("NO DATA")) {
			noData = true;
		} else if (response.contains("7E8")) {
			parseFrame(response);
		}
		switch (state) {
			// States 0 to 2 advance whatever the reply. Because the constructor already queued AT
			// Z, the reset is sent twice before AT E0.
			case 0:
				command = "AT Z";
				state++;
				sendState(5);
				break;
			case 1:
				command = "AT E0";
				state++;
				sendState(6);
				break;
			case 2:
				command = "AT L1";
				state++;
				break;
			// From here each setup step needs OK; anything else goes back to state 1 with AT Z,
			// which redoes the echo and linefeed steps.
			case 3:
				if (ok) {
					command = "AT I";
					state++;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			// Reply to AT I: the name is reported only when it contains ELM, but setup continues
			// either way.
			case 4:
				if (moduleName.contains("ELM")) {
					sendTextMessage(moduleName);
					sendState(7);
				}
				command = "AT CAF0";
				state++;
				break;
			case 5:
				if (ok) {
					command = "AT H1";
					sendState(6);
					state++;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			case 6:
				if (ok) {
					command = "AT R1";
					state++;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			case 7:
				if (ok) {
					command = "AT AR";
					state++;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			case 8:
				if (ok) {
					command = "AT CM 5FF";
					state++;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			case 9:
				if (ok) {
					command = "AT CF 7E8";
					state++;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			case 10:
				if (ok) {
					command = "AT SH 101";
					state++;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			case 11:
				if (ok) {
					command = "AT S1";
					state++;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			// The chain jumps from 12 to 35, then 13, then 14, so AT AL is followed by the AT AT0
			// or AT AT1 choice and then AT ST 80.
			case 12:
				if (ok) {
					command = "AT AL";
					state = 35;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			case 13:
				if (ok) {
					command = "AT ST 80";
					state = 14;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			// State does not change on OK, so FE013E0000000000 is resent and state 8 reported
			// after every OK; only NO DATA moves on, through AT SH 7E0 to state 32.
			case 14:
				if (ok) {
					command = "FE013E0000000000";
					sendState(8);
				} else {
					if (noData) {
						command = "AT SH 7E0";
						state = 32;
					} else {
						command = "AT Z";
						state = 1;
					}
				}
				break;
			// Any reply without 7E8, including the OK to AT CAF1, takes the failCommand branch and
			// queues 20. The reply to 20 passes when it is a complete message starting 0x60.
			case 15:
				if (canError) {
					retryCommand("20");
				} else if (!response.contains("7E8") | noData) {
					failCommand("20");
				} else if (ok) {
					command = "20" + (preferences.getBoolean("fastPID", true) ? " 1" : "");
				} else if (!response.contains("7E8")) {
				} else {
					retryCount = 0;
					if (messageComplete & (responseBytes.get(0) == 0x60)) {
						errorCount = 0;
						sendState(9);
						command = "1A9A";
						state++;
					} else {
						failCommand("20");
					}
				}
				break;
			// Needs a complete reply starting 5A 9A. Bytes 2 and 3 form a big-endian value, so 01
			// 2C gives 300, which is sent as BT_IntMessage with state 10.
			case 16:
				if (canError) {
					retryCommand("1A9A");
				} else if (!response.contains("7E8") | noData) {
					failCommand("1A9A");
				} else if (!response.contains("7E8")) {

				} else {
					retryCount = 0;
					if (!(responseBytes.size() > 2 & messageComplete)) {
						failCommand("1A9A");
					} else if (!((responseBytes.get(0) == 0x5A) & (responseBytes.get(1) == 0x9A))) {
						failCommand("1A9A");
					} else {
						errorCount = 0;
						messageComplete = false;
						int val = responseBytes.get(2) << 8;
						sendIntMessage((val | responseBytes.get(3)), "BT_IntMessage");
						sendState(10);
						command = "1A90";
						state++;
					}
				}
				break;
			// An incomplete multi-frame reply breaks out with command empty; the bytes gathered so
			// far stay in responseBytes for the frames that follow.
			case 17:
				if (canError) {
					retryCommand("1A90");
				} else if (noData) {
					failCommand("1A90");
				} else if (!response.contains("7E8")) {

				} else {
					retryCount = 0;
					if (!messageComplete) {
						break;
					} else if (!(responseBytes.size() > 2)) {
						failCommand("1A90");
					} else if (!((responseBytes.get(0) == 0x5A) & (responseBytes.get(1) == 0x90))) {
						failCommand("1A90");
					} else {
						String vin = "";
						// Only bytes from 48 to 90, the characters '0' to 'Z', are kept, which
						// drops padding such as 00.
						for (int i = 2; i < responseBytes.size(); i++) {
							int digit = responseBytes.get(i);
							if ((digit >= 48) & (digit <= 90)) {
								vin += Character.toString((char) digit);
							}
						}
						sendTextMessage(vin);
						sendState(11);
						errorCount = 0;
						command = "1A97";
						state = 30;
					}
				}
				break;
			// Reply to 1A97, with the same completeness and 5A 97 checks as state 17; an accepted
			// reply decides whether polling starts.
			case 30:
				if (canError) {
					retryCommand("1A97");
				} else if (noData) {
					failCommand("1A97");
				} else if (!response.contains("7E8")) {

				} else {
					retryCount = 0;
					if (!messageComplete) {
						break;
					} else if (!(responseBytes.size() > 2)) {
						failCommand("1A97");
					} else if (!((responseBytes.get(0) == 0x5A) & (responseBytes.get(1) == 0x97))) {
						failCommand("1A97");
					} else {
						for (int i = 2; i < responseBytes.size(); i++) {
							int digit = responseBytes.get(i);
							if ((digit >= 48) & (digit <= 90)) {
								// Scans the whole of responseBytes, padding positions included,
								// while longSerial below stops at expectedLength.
								asciiBuffer += Character.toString((char) digit);
							}
						}
						// Each accepted byte adds two hex digits, since 48 to 90 are 0x30 to 0x5A.
						// For 7E8 05 5A 97 31 32 33, bytes 2 to 4 give 313233, so serial is
						// 3224115 and matchMe is "3224115".
						String longSerial = "";
						for (int i = 2; i < expectedLength; i++) {
							int digit = responseBytes.get(i);
							if ((digit >= 48) & (digit <= 90)) {
								longSerial += Integer.toHexString(responseBytes.get(i));
							}
						}
						// An empty string or more than eight accepted bytes (over 16 hex digits)
						// leaves serial null, which matches no entry of the table below.
						Long serial = null;
						try {
							serial = Long.parseLong(longSerial, 16);
						} catch (NumberFormatException ignore) {}

						// asciiBuffer is reported with state 20 before the lookup, whatever its
						// outcome.
						sendTextMessage(asciiBuffer);
						sendState(20);
						String matchMe = String.valueOf(serial);

						int index;

						// The decimal form of serial picks an index; with no match, an asciiBuffer
						// containing E20 still selects 16, and anything else gives -1.
						switch (matchMe) {
							case "71679636427843":
								index = 0;
								break;
							case "71679636427848":
								index = 7;
								break;
							case "71679636427849":
								index = 2;
								break;
							case "71679636427850":
								index = 3;
								break;
							case "71679636427852":
								index = 4;
								break;
							case "71679636427858":
								index = 5;
								break;
							case "71679636427859":
								index = 6;
								break;
							case "280014898260":
								index = 8;
								break;
							case "279998579796":
								index = 0;
								break;
							case "4534832":
								index = 16;
								break;
							case "72783325582408":
								index = 14;
								break;
							case "71683813954627":
								index = 12;
								break;
							case "71683813954629":
								index = 15;
								break;
							case "71683813954632":
								index = 9;
								break;
							case "71683813954634":
								index = 10;
								break;
							case "71683813954636":
								index = 13;
								break;
							case "71683813954642":
								index = 11;
								break;
							default:
								if (asciiBuffer.contains("E20")) {
									index = 16;
								} else {
									index = -1;
								}
								break;
						}

						// Each index from 0 to 16 takes the same path: state 100, plus a new
						// PidCycler whose first command comes from buildCommand("null"). The
						// return skips the reset at the end of onResponse, so messageComplete is
						// cleared here.
						switch (index) {
							case 0:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 1:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 2:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 3:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 4:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 5:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 6:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 7:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 8:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 9:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 10:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 11:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 12:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 13:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 14:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 15:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							case 16:
								state = 100;
								frameDecoder = new PidCycler(context);
								frameDecoder.buildCommand("null");
								command = frameDecoder.getResult();
								messageComplete = false;
								return;
							// Reached only for -1; after state 18 is reported, state stays 30 and
							// command stays empty.
							default:
								if (asciiBuffer.contains("E20")) {
									state = 100;
									frameDecoder = new PidCycler(context);
									frameDecoder.buildCommand("null");
									command = frameDecoder.getResult();
									messageComplete = false;
									return;
								} else {
									sendState(18);
									messageComplete = false;
									return;
								}
						}
					}
				}
				break;
			// Reached from state 14 after NO DATA; on OK it queues AT CAF1 and moves to state 15.
			case 32:
				if (ok) {
					command = "AT CAF1";
					state = 15;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			case 33:
				if (ok) {
					command = "AT SP6";
					state = 15;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			// fastPID, which reads as true when unset, selects AT AT0 over AT AT1.
			case 35:
				if (ok) {
					if (preferences.getBoolean("fastPID", true)) {
						command = "AT AT0";
					} else {
						command = "AT AT1";
					}
					state = 13;
				} else {
					command = "AT Z";
					state = 1;
				}
				break;
			// Each complete 7E8 message has already been decoded in parseFrame; the raw reply text
			// then goes to the PidCycler, whose getResult is the next request. An incomplete
			// multi-frame reply queues nothing.
			case 100:
				if (canError) {
					retryCommand("20");
				} else if (noData) {
					failCommand("20");
				} else if (messageComplete) {
					sampleCount = 0;
					responseLines.clear();
					frameDecoder.buildCommand(response);
					command = frameDecoder.getResult();
				}
		}
		// responseBytes and expectedLength survive this reset, so a 0x10 first frame and its
		// follow-on frames can come in separate calls.
		messageComplete = false;
	}

	/**
	 * Cancels through FrameRateTimer.cancel while the field is still set, because that method
	 * checks it, and only then drops the field.
	 */
	public void stop() {
		running = false;
		this.frameRateTimer.cancel();
		this.frameRateTimer = null;
	}

	int getState() {
		return this.state;
	}

	FrameRateTimer frameRateTimer;

	/**
	 * Runs on the java.util.Timer thread, separate from the thread calling onResponse.
	 */
	class FrameRateTimer {
		Timer timer = new Timer();
		private int lastFrames = 0;

		FrameRateTimer(int interval) {
			// interval is in seconds, and both the first delay and the period are interval * 1000
			// ms.
			timer.schedule(new FrameRateTask(), interval * 1000, interval * 1000);
		}

		/**
		 * Cancels only while the outer field still refers to a timer; stop calls it before setting
		 * that field to null.
		 */
		void cancel() {
			if (ElmProtocol.this.frameRateTimer != null)
				this.timer.cancel();
		}

		/**
		 * Each tick reports the frames counted since the previous tick. More than ten consecutive
		 * ticks without frames (11 seconds at interval 1) cancel the timer, though that tick still
		 * sends its report.
		 */
		class FrameRateTask extends TimerTask {
			private int idleTicks = 0;

			FrameRateTask() {
			}

			@Override
			public void run() {
				if (frameCount.get() == 0) {
					idleTicks++;
					if (idleTicks > 10) {
						timer.cancel();
					}
				} else {
					idleTicks = 0;
				}
				if (running) {
					// getAndSet reads and zeroes in one step, so frames counted between the read
					// and the reset are not lost.
					lastFrames = frameCount.getAndSet(0);
					sendIntMessage(lastFrames, "FrameRate");
					sendState(1000);
				} else {
					timer.cancel();
				}
			}
		}
	}
}
