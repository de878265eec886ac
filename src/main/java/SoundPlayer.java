/*
 * Plays stored sound clips on three channels through MIDP media Players. Callers post events to
 * small per-channel queues, and a background thread applies them once per GameEngine.tickMillis.
 * On each tick the thread starts, stops, pauses or resumes players, then moves volume, tempo and
 * per-controller values step by step toward their targets. All state is static and shared between
 * caller threads and the worker, and every queue access is synchronized on the class. init must
 * run before any other method, because every array stays null until it does.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

final class SoundPlayer implements Runnable {

	private static int currentTrack = -1;
	/**
	 * Fixed at 3. It sizes every per-channel array, and callers must pass channel numbers from 0
	 * to 2.
	 */
	private static final int channelCount = 3;
	/**
	 * A percentage from 0 to 100 that multiplies each channel's own level. init and resetVolumes
	 * set it to 100.
	 */
	private static int masterVolume;
	private static int slotCount;
	private static boolean running;
	/**
	 * Raw clip bytes per slot. loadSound clears an entry once a prefetched player has been built
	 * from it, so a non-null entry means the slot has no shared player.
	 */
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static boolean muted = false;
	/**
	 * The player each channel is driving. It may be the shared player of a slot from
	 * loadedPlayers, which is why stopChannel closes only players that no slot owns.
	 */
	private static Player[] activePlayers;
	private static Player[] loadedPlayers;
	private static int[] playingSlot;
	private static int[] priority;
	/**
	 * Per-channel state as the code uses it: 0 idle, 1 player chosen but not started, 2 started, 3
	 * paused by a kind-5 event.
	 */
	private static int[] playState;
	private static int[] baseVolume;
	private static int[] loopCounts;
	private static Thread worker;
	private static SoundPlayer instance;
	/**
	 * Ring buffer with 7 entries per channel and 5 ints per entry: kind, then four arguments.
	 * Entry e of channel c begins at c*35 + e*5.
	 */
	private static int[] noteQueue;
	private static int[] queueHead;
	private static int[] queueSize;
	/**
	 * Re-entry guard so that only one thread at a time runs the body of updateChannels.
	 */
	private static boolean updating;
	/**
	 * Filled by dequeueNote. Indexes 0 to 4 hold the dequeued entry and index 5 holds the queue
	 * size before that dequeue.
	 */
	private static int[] eventBuffer;
	/**
	 * Three ints per channel: mode, target level and rate per second. Modes 0 and 1 mean no ramp
	 * is active.
	 */
	private static int[] volumeRamp;
	private static int[] tempoRamp;
	/**
	 * Nine ints for each of 16 controllers per channel. [0] is the type, [1] the target, [2] the
	 * rate per second, [3] the last value sent, [4] and [5] the bounds for a type-6 duration, [6]
	 * and [7] the bounds for a type-7 duration, and [8] the countdown in ms.
	 */
	private static int[] controllerEvents;
	/**
	 * One bit per controller, set while that controller's type is neither 0 nor 1.
	 */
	private static int[] controllerMask;
	/**
	 * Set when a channel's media time is within the first tick. It forces tempo and controller
	 * values to be sent again on the next started tick.
	 */
	private static boolean[] pendingUpdate;
	private static short[] imaIndexTable = new short[] { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
	private static short[] imaStepTable = new short[] {
        7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28,
        31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107,
        118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
        371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060,
        1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749,
        3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132,
        7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818,
        18500, 20350, 22385, 24623, 27086, 29794, 32767 };

	/**
	 * Brings any int into 0..6 by repeatedly subtracting or adding 7. For example, 9 becomes 2 and
	 * -1 becomes 6. Queue positions use it to wrap around.
	 */
	private static final int wrapIndex(int index) {
		while (index >= 7) {
			index -= 7;
		}
		while (index < 0) {
			index += 7;
		}
		return index;
	}

	/**
	 * Appends an event at head+size. First it walks the existing entries from newest to oldest and
	 * cancels those of the same kind by setting their kind to 0. For kinds 1 and 3, older entries
	 * whose priority (field 2) is lower than the new one are kept. For example, a queued kind 3
	 * with priority 5 is cancelled by a new priority 2, because 5 < 2 is false, but survives a new
	 * priority 9. Cancelled entries stay in the ring and match no case when they are processed.
	 * Nothing is queued while running is false.
	 */
	private static synchronized void enqueueNote(int channel, int kind, int first, int second, int third, int fourth) {
		if (!running) {
			return;
		}
		int head = queueHead[channel];
		int size = queueSize[channel];
		int tail = wrapIndex(head + size);
		for (int i = 0; i < size; i++) {
			int entry = wrapIndex(tail - i - 1);
			int base = channel * 7 * 5 + entry * 5;
			if (noteQueue[base] == kind) {
				if (kind == 3 || kind == 1) {
					if (noteQueue[base + 2] < second) {
						continue;
					}
				}
				noteQueue[base] = 0;
			}
		}
		int end = channel * 7 * 5 + tail * 5;
		noteQueue[end] = kind;
		noteQueue[end + 1] = first;
		noteQueue[end + 2] = second;
		noteQueue[end + 3] = third;
		noteQueue[end + 4] = fourth;
		queueSize[channel]++;
	}

	private static void queueNote(int channel, int kind, int first, int second, int third, int fourth) {
		enqueueNote(channel, kind, first, second, third, fourth);
	}

	/**
	 * A zero in out[5] means nothing was copied, and out[0..4] keep the previous entry's values.
	 * Callers must test out[5] before using them.
	 */
	private static synchronized void dequeueNote(int channel, int[] out) {
		out[5] = queueSize[channel];
		if (queueSize[channel] > 0) {
			int base = channel * 7 * 5 + queueHead[channel] * 5;
			System.arraycopy(noteQueue, base, out, 0, 5);
			queueHead[channel] = wrapIndex(queueHead[channel] + 1);
			queueSize[channel]--;
		}
	}

	/**
	 * Allocates every array and 38 sound slots, sets masterVolume to 100, and starts the worker.
	 * Calling it again replaces all state and starts another thread.
	 */
	static void init(int unused) {
		activePlayers = new Player[channelCount];
		loadedPlayers = new Player[38];
		playingSlot = new int[channelCount];
		priority = new int[channelCount];
		playState = new int[channelCount];
		baseVolume = new int[channelCount];
		loopCounts = new int[channelCount];
		noteQueue = new int[channelCount * 7 * 5];
		queueHead = new int[channelCount];
		queueSize = new int[channelCount];
		eventBuffer = new int[6];
		volumeRamp = new int[channelCount * 3];
		tempoRamp = new int[channelCount * 3];
		// 3 channels × 16 controllers × 9 ints = 432.
		controllerEvents = new int[(channelCount << 4) * 9];
		controllerMask = new int[channelCount];
		pendingUpdate = new boolean[channelCount];

		for (int ch = 0; ch < channelCount; ch++) {
			controllerMask[ch] = 0;
			volumeRamp[ch * 3] = 0;
			tempoRamp[ch * 3] = 0;
			pendingUpdate[ch] = false;
			for (int ctl = 0; ctl < 16; ctl++) {
				int base = ((ch << 4) + ctl) * 9;
				controllerEvents[base] = 0;
				// Each controller's current value starts at 127. Stepping types move from this
				// value.
				controllerEvents[base + 3] = 127;
			}
		}

		for (int ch = 0; ch < channelCount; ch++) {
			playingSlot[ch] = -1;
			queueHead[ch] = 0;
			queueSize[ch] = 0;
		}

		slotCount = 38;
		soundData = new byte[38][];
		soundTypes = new int[slotCount];
		masterVolume = 100;
		// running is set before the worker starts, so the first tick does not return early.
		running = true;
		instance = new SoundPlayer();
		worker = new Thread(instance);
		worker.start();
	}

	/**
	 * Asks GameEngine to prepare and read the clip, then reads the format from
	 * GameEngine.soundType after those calls. Errors from creating, realizing or prefetching the
	 * player propagate to the caller. Slots must be below 38.
	 */
	static void loadSound(String name, int slot, boolean flag) throws Exception {
		if (!running) {
			return;
		}
		if (slot < 0) {
			return;
		}
		GameEngine.prepareSound(name);
		byte[] bytes = GameEngine.readSoundData(slot);
		int preload = 1;
		int mode = GameEngine.soundType;
		// Checked again after the read, so nothing is stored if running went false while loading.
		if (!running) {
			return;
		}
		if (bytes == null || bytes.length <= 0) {
			return;
		}
		soundData[slot] = bytes;
		soundTypes[slot] = mode;
		// preload is always 1, so each loaded clip becomes a realized, prefetched shared player
		// and its bytes are dropped.
		if (preload != 0) {
			loadedPlayers[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]),
					GameEngine.soundMimeType(soundTypes[slot]));
			loadedPlayers[slot].realize();
			loadedPlayers[slot].prefetch();
			soundData[slot] = null;
		}
	}

	/**
	 * Closes the slot's shared player. Every channel whose playingSlot equals this slot goes idle
	 * and loses its active player, while its playingSlot value is left in place.
	 */
	static void unloadSound(int slot) {
		if (!running) {
			return;
		}
		if (slot < 0) {
			return;
		}
		soundData[slot] = null;
		if (loadedPlayers != null && loadedPlayers[slot] != null) {
			loadedPlayers[slot].close();
		}
		loadedPlayers[slot] = null;
		for (int ch = 0; ch < channelCount; ch++) {
			if (slot == getPlayingSlot(ch)) {
				playState[ch] = 0;
				activePlayers[ch] = null;
			}
		}
	}

	/**
	 * A negative slot is dropped. The event only takes effect on the worker's next tick, and a
	 * loopCount of 0 later becomes an endless loop.
	 */
	static void scheduleSound(int channel, int slot, int loopCount, int unused, int priority) {
		if (slot < 0) {
			return;
		}
		// Packs a play event: field1 slot, field2 priority, field3 volume 100, field4 loop count.
		queueNote(channel, 3, slot, priority, 100, loopCount);
	}

	/**
	 * The stop is queued as a kind-4 event and runs on the next tick. The volume, tempo and
	 * controller settings are cleared at once, and the controllers' mask bits are removed.
	 */
	static final void resetChannel(int channel) {
		queueNote(channel, 4, -1, -1, -1, -1);
		setVolumeRamp(0, channel, 0, 0);
		setTempoRamp(0, channel, 0, 0);
		for (int ctl = 0; ctl < 16; ctl++) {
			setControllerEvent(0, channel, ctl, 0, 0);
		}
	}

	/**
	 * Does nothing when the channel is started and its stored priority is below minPriority. For
	 * example, a channel playing at priority 1 ignores a request at 3, while one at 5 is replaced.
	 * It also does nothing when the same slot is already active. Otherwise it ends in state 1
	 * without starting playback; the caller starts it.
	 */
	private static void startChannel(int channel, int slot, int minPriority) throws Exception {
		if (playState[channel] == 2 && priority[channel] < minPriority) {
			return;
		}
		if (playingSlot[channel] == slot && playState[channel] != 0) {
			return;
		}
		// Captured here because stopChannel resets playingSlot to -1.
		int previous = playingSlot[channel];
		stopChannel(channel);
		activePlayers[channel] = loadedPlayers[slot];
		if (activePlayers[channel] == null) {
			// Without a shared player, a fresh one can be built only if the slot still has its
			// bytes.
			if (soundData[slot] == null) {
				return;
			}
			activePlayers[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]),
					GameEngine.soundMimeType(soundTypes[slot]));
		}
		if (activePlayers[channel] == null) {
			return;
		}
		playState[channel] = 1;
		playingSlot[channel] = slot;
		if (previous >= 0 && previous < slotCount) {
			int state = !running ? -1
					: previous >= 0 && previous < slotCount && loadedPlayers != null && loadedPlayers[previous] != null
							? loadedPlayers[previous].getState()
							: -1;
			// The previous slot's shared player is stopped so it can be reused later.
			if (state == Player.STARTED) {
				loadedPlayers[previous].stop();
			}
		}
	}

	/**
	 * Resets masterVolume to 100 and applies each channel's stored baseVolume again.
	 */
	static void resetVolumes(int unused) {
		if (!running) {
			return;
		}
		masterVolume = 100;
		try {
			for (int ch = 0; ch < channelCount; ch++) {
				setVolumeLevel(ch, baseVolume[ch]);
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Reverses setVolumeLevel as level*100/master. For example, level 40 with master 80 gives 50.
	 * If master is 0, the division error is caught and 0 is returned.
	 */
	private static int getVolumePercent(int channel) {
		if (!running) {
			return 0;
		}
		try {
			if (activePlayers[channel] == null) {
				return 0;
			}
			VolumeControl control = (VolumeControl) activePlayers[channel].getControl("VolumeControl");
			return control.getLevel() * 100 * 100 / (masterVolume * 100);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Scales the level as level*master/100. For example, level 50 with master 80 sends 40 to the
	 * VolumeControl.
	 */
	private static void setVolumeLevel(int channel, int level) {
		if (!running) {
			return;
		}
		if (activePlayers[channel] == null) {
			return;
		}
		try {
			if (activePlayers[channel] != null) {
				VolumeControl control = (VolumeControl) activePlayers[channel].getControl("VolumeControl");
				control.setLevel(level * masterVolume * 100 / 10000);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Starts a new thread on the same instance only if a worker existed and has ended.
	 */
	static void resumeWorker() {
		if (worker != null && !worker.isAlive()) {
			worker = new Thread(instance);
			worker.start();
		}
	}

	private static void updateChannels() {
		if (!running) {
			return;
		}
		// The test and the set share one lock, so a second caller returns immediately instead of
		// running a parallel pass.
		synchronized (SoundPlayer.class) {
			if (updating) {
				return;
			}
			updating = true;
		}
		for (int ch = 0; ch < channelCount; ch++) {
			dequeueNote(ch, eventBuffer);
			if (eventBuffer[5] > 0) {
				// A channel marked started whose player has stopped, for example after its clip
				// ended, drops back to 1. Otherwise startChannel's priority check would keep
				// blocking new sounds on it.
				if (playState[ch] == 2) {
					boolean playing;
					try {
						playing = isPlaying(ch);
					} catch (Exception e) {
						playing = false;
					}
					if (!playing) {
						playState[ch] = 1;
					}
				}

				// Drains every queued event in this one tick.
				while (eventBuffer[5] > 0) {
					try {
						switch (eventBuffer[0]) {
						case 1:
							startChannel(ch, eventBuffer[1], eventBuffer[2]);
							break;
						case 2:
							stopChannel(ch);
							break;
						case 3:
							// 音声再生
							int slot = eventBuffer[1];
							int priorityBuffered = eventBuffer[2];
							int loopCount = eventBuffer[4];
							int volume = eventBuffer[3];
							if (!GameEngine.soundDisabled) {
								startChannel(ch, slot, priorityBuffered);
								if (!GameEngine.soundDisabled) {
									// Playback starts only if startChannel left the channel in
									// state 1. If it bailed out, the state is 2 for an ignored
									// request or 0 when no player could be made.
									if (playState[ch] == 1 && activePlayers[ch] != null) {
										// A loop count of 0 means loop forever, which the Player
										// API expresses as -1.
										if (loopCount == 0) {
											activePlayers[ch].setLoopCount(-1);
										} else {
											activePlayers[ch].setLoopCount(loopCount);
										}
										VolumeControl control = (VolumeControl) activePlayers[ch].getControl("VolumeControl");
										control.setLevel(volume * masterVolume * 100 / 10000);
										// Rewinds first, because a shared player may have been
										// played earlier.
										activePlayers[ch].setMediaTime(0L);
										activePlayers[ch].start();
										playState[ch] = 2;
										baseVolume[ch] = volume;
										loopCounts[ch] = loopCount;
										priority[ch] = priorityBuffered;
										playingSlot[ch] = slot;
									}
								}
							}
							break;
						case 4:
							if (activePlayers[ch] != null) {
								activePlayers[ch].stop();
								playState[ch] = 1;
								stopChannel(ch);
							}
							break;
						// Pausing applies only from state 2 and resuming only from state 3. stop()
						// keeps the media position, so resume continues from it.
						case 5:
							if (playState[ch] == 2 && activePlayers[ch] != null) {
								activePlayers[ch].stop();
								playState[ch] = 3;
							}
							break;
						case 6:
							if (playState[ch] == 3 && activePlayers[ch] != null) {
								activePlayers[ch].start();
								playState[ch] = 2;
							}
							break;
						}
					} catch (Exception e) {
					}
					dequeueNote(ch, eventBuffer);
				}

			}

			long mediaTime;
			// Media time is in microseconds, so this tests for the first tick of playback. For
			// example, a tickMillis of 50 gives a window up to 50000 µs.
			if ((mediaTime = getMediaTime(ch)) >= 0L && mediaTime <= GameEngine.tickMillis * 1000) {
				pendingUpdate[ch] = true;
			}

			// Channels that are not started skip every ramp, and their pendingUpdate stays set
			// until a started tick clears it.
			try {
				if (!isPlaying(ch)) {
					continue;
				}
			} catch (Exception e) {
				continue;
			}

			int ramp = ch * 3;
			int mode;
			// Each tick moves the level by at most rate*tickMillis/1000, and by at least 1. With
			// rate 10 and a tick of 50 ms the step is 1, so level 60 goes to 59. Only
			// setVolumeRamp writes the target, and it always writes 0.
			if ((mode = volumeRamp[ramp]) != 0 && mode != 1) {
				int target = volumeRamp[ramp + 1];
				int result;
				try {
					int currentLevel = getVolumePercent(ch);
					int maxStep = 1 > volumeRamp[ramp + 2] * GameEngine.tickMillis / 1000 ? 1 : volumeRamp[ramp + 2]
							* GameEngine.tickMillis / 1000;
					result = currentLevel < target ? (target < currentLevel + maxStep ? target : currentLevel + maxStep)
							: (target > currentLevel - maxStep ? target : currentLevel - maxStep);
					setVolumeLevel(ch, result);
				} catch (Exception e) {
					// If anything fails, the ramp is treated as finished so it ends instead of
					// retrying forever.
					result = target;
				}
				if (result == target) {
					// Mode 4 resets the whole channel once the level reaches its target.
					if (mode == 4) {
						resetChannel(ch);
					}
					setVolumeRamp(0, ch, 0, 0);
				}
			}

			int tempoMode;
			// Steps the tempo the same way as the volume. Once the tempo is within 500 of the
			// target, or cannot be read, the mode becomes 1, which keeps the target and rate.
			if ((tempoMode = tempoRamp[ramp]) != 0 && tempoMode != 1) {
				int tempoTarget = tempoRamp[ramp + 1];
				int tempoCurrent = -1;
				try {
					tempoCurrent = getTempo(ch);
					int maxStep = 1 > tempoRamp[ramp + 2] * GameEngine.tickMillis / 1000 ? 1 : tempoRamp[ramp + 2]
							* GameEngine.tickMillis / 1000;
					tempoCurrent = tempoCurrent < tempoTarget
							? (tempoTarget < tempoCurrent + maxStep ? tempoTarget : tempoCurrent + maxStep)
							: (tempoTarget > tempoCurrent - maxStep ? tempoTarget : tempoCurrent - maxStep);
					setTempo(ch, tempoCurrent);
				} catch (Exception e) {
					setTempoRamp(0, ch, 0, 0);
				}
				if (tempoCurrent < 0 || (tempoCurrent - tempoTarget < 0 ? -(tempoCurrent - tempoTarget)
						: tempoCurrent - tempoTarget) < 500) {
					setTempoRamp(1, ch, 0, 0);
				}
			} else if (pendingUpdate[ch] && tempoMode == 1) {
				try {
					int tempoTarget = tempoRamp[ramp + 1];
					int tempo;
					if (((tempo = getTempo(ch)) - tempoTarget < 0 ? -(tempo - tempoTarget)
							: tempo - tempoTarget) >= 500) {
						setTempo(ch, tempoTarget);
					}
				} catch (Exception e) {
				}
			}

			// Visits the controllers whose mask bit is set, or all 16 when pendingUpdate is set.
			if (controllerMask[ch] != 0 || pendingUpdate[ch]) {
				for (int ctl = 0; ctl < 16; ctl++) {
					if ((controllerMask[ch] & 1 << ctl) != 0 || pendingUpdate[ch]) {
						int type;
						switch (type = controllerEvents[(ch << 4) * 9 + ctl * 9]) {
						// Type 1 holds its value and sends it again only when pendingUpdate is
						// set.
						case 1:
							if (pendingUpdate[ch]) {
								int value = controllerEvents[((ch << 4) + ctl) * 9 + 1];
								try {
									setControllerValue(ch, ctl, value);
								} catch (Exception e) {
								}
							}
							break;
						// Moves the value toward [1] by at least 1 per tick. On arrival, the
						// controller becomes type 1, which clears its mask bit.
						case 2:
							int value = controllerEvents[(ch << 4) * 9 + ctl * 9 + 1];
							int current = controllerEvents[(ch << 4) * 9 + ctl * 9 + 3];
							int step = 1 > controllerEvents[(ch << 4) * 9 + ctl * 9 + 2] * GameEngine.tickMillis / 1000
									? 1
									: controllerEvents[(ch << 4) * 9 + ctl * 9 + 2] * GameEngine.tickMillis / 1000;
							int result = current < value ? (value < current + step ? value : current + step)
									: (value > current - step ? value : current - step);
							try {
								setControllerValue(ch, ctl, result);
							} catch (Exception e) {
								result = value;
							}
							if (result == value) {
								setControllerEvent(1, ch, ctl, 0, 0);
							}
							break;
						// Alternates between phases: type 6 moves toward [1] and type 7 toward 0.
						// When the countdown [8] runs out, the type flips and a new duration is
						// drawn from that phase's bounds, with 1 added to the upper bound.
						case 6:
						case 7:
							value = type == 6 ? controllerEvents[((ch << 4) + ctl) * 9 + 1] : 0;
							if ((current = controllerEvents[(ch << 4) * 9 + ctl * 9 + 3]) != value) {
								step = 1 > controllerEvents[(ch << 4) * 9 + ctl * 9 + 2] * GameEngine.tickMillis / 1000
										? 1
										: controllerEvents[(ch << 4) * 9 + ctl * 9 + 2] * GameEngine.tickMillis / 1000;
								result = current < value ? (value < current + step ? value : current + step)
										: (value > current - step ? value : current - step);
								try {
									setControllerValue(ch, ctl, result);
								} catch (Exception e) {
								}
							}
							controllerEvents[((ch << 4) + ctl) * 9 + 8] -= GameEngine.tickMillis;
							if (controllerEvents[((ch << 4) + ctl) * 9 + 8] <= 0) {
								boolean flip = type == 7;
								int entry = ((ch << 4) + ctl) * 9;
								int kind;
								if ((kind = controllerEvents[entry]) != 6 && kind != 7) {
									break;
								}
								if (flip) {
									controllerEvents[entry] = 6;
									controllerEvents[entry + 8] = GameEngine.randomInRange(
											controllerEvents[entry + 4], controllerEvents[entry + 5] + 1);
									break;
								}
								controllerEvents[entry] = 7;
								controllerEvents[entry + 8] = GameEngine.randomInRange(
										controllerEvents[entry + 6], controllerEvents[entry + 7] + 1);
							}
							break;
						}
					}
				}
				// Cleared only after a started tick has reached this point.
				pendingUpdate[ch] = false;
			}
		}
		updating = false;
	}

	/**
	 * Runs one update pass, then sleeps for one tick, until worker becomes null. Interruptions are
	 * ignored.
	 */
	public final void run() {
		while (worker != null) {
			updateChannels();
			try {
				Thread.sleep(GameEngine.tickMillis);
			} catch (Exception e) {
			}
		}
	}

	protected static boolean isPlaying(int channel) {
		if (!running) {
			return false;
		}
		if (channel < channelCount && activePlayers[channel] != null) {
			if (activePlayers[channel].getState() != Player.STARTED) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Shared slot players are only stopped, so they can start again later. A player is closed only
	 * when no slot owns it. The state and slot are reset even when no player was active.
	 */
	private static void stopChannel(int channel) throws Exception {
		if (!running) {
			return;
		}
		if (activePlayers[channel] != null) {
			activePlayers[channel].stop();
			int index;
			if ((index = playingSlot[channel]) < 0 || loadedPlayers[index] == null) {
				activePlayers[channel].close();
			}
			activePlayers[channel] = null;
		}
		playState[channel] = 0;
		playingSlot[channel] = -1;
	}

	static int getPlayingSlot(int channel) {
		if (!running) {
			return -1;
		}
		if (playingSlot != null) {
			return playingSlot[channel];
		}
		return -1;
	}

	/**
	 * Returns -1 when there is no active player, because the null access is caught here.
	 */
	private static long getMediaTime(int channel) {
		if (!running) {
			return -1L;
		}
		try {
			return activePlayers[channel].getMediaTime();
		} catch (Exception e) {
			return -1L;
		}
	}

	/**
	 * Records the value before sending, so [3] advances even when no MIDIControl exists. The
	 * controller index is used as the MIDI channel of a 0xB0 control-change message for controller
	 * 7.
	 */
	private static boolean setControllerValue(int channel, int ctl, int value) {
		if (!running) {
			return false;
		}
		controllerEvents[((channel << 4) + ctl) * 9 + 3] = value;
		MIDIControl control;
		if ((control = (MIDIControl) activePlayers[channel].getControl("MIDIControl")) != null) {
			control.shortMidiEvent(0xb0 | ctl, 7, value);
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 when not running, when no TempoControl exists, or on any exception.
	 */
	static int getTempo(int channel) {
		if (!running) {
			return -1;
		}
		try {
			TempoControl control;
			if ((control = (TempoControl) activePlayers[channel].getControl("TempoControl")) == null) {
				return -1;
			}
			return control.getTempo();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Errors, such as a missing player, propagate. updateChannels catches them.
	 */
	static boolean setTempo(int channel, int tempo) {
		if (!running) {
			return false;
		}
		TempoControl control;
		if ((control = (TempoControl) activePlayers[channel].getControl("TempoControl")) != null) {
			control.setTempo(tempo);
			return true;
		}
		return false;
	}

	/**
	 * The target is always set to 0, and step is stored as the rate per second.
	 */
	private static void setVolumeRamp(int state, int channel, int unused, int step) {
		int index = channel * 3;
		volumeRamp[index] = state;
		volumeRamp[index + 1] = 0;
		volumeRamp[index + 2] = step;
	}

	/**
	 * Mode 1 keeps the existing target and rate so the tempo can be held. Every other mode zeroes
	 * them.
	 */
	private static void setTempoRamp(int mode, int channel, int unusedTarget, int unusedRate) {
		int index = channel * 3;
		tempoRamp[index] = mode;
		if (mode != 1) {
			tempoRamp[index + 1] = 0;
			tempoRamp[index + 2] = 0;
		}
	}

	/**
	 * Types 0 and 1 only clear the mask bit and keep [1] and [2]. Other types zero the target and
	 * rate and set the bit.
	 */
	private static void setControllerEvent(int type, int channel, int control, int unusedTarget, int unusedRate) {
		int base = ((channel << 4) + control) * 9;
		controllerEvents[base] = type;
		if (type != 0 && type != 1) {
			controllerEvents[base + 1] = 0;
			controllerEvents[base + 2] = 0;
			controllerMask[channel] |= 1 << control;
			return;
		}
		controllerMask[channel] &= ~(1 << control);
	}

	/**
	 * Starts a mode-4 fade on channel 0 at rate 10 per second. Once it reaches 0, that channel is
	 * reset.
	 */
	static void fadeOut(int channel, int unused) {
		if (!running) {
			return;
		}
		setVolumeRamp(4, 0, 0, 10);
	}

	/**
	 * Queues a reset for every channel. When GameEngine.soundDisabled is set, it also runs two
	 * passes directly; a pass returns at once if the worker is in the middle of one. All errors
	 * are swallowed.
	 */
	static void resetAll() {
		try {
			for (int ch = 0; ch < channelCount; ch++) {
				resetChannel(ch);
			}
			if (GameEngine.soundDisabled) {
				updateChannels();
			}
			if (GameEngine.soundDisabled) {
				updateChannels();
			}
		} catch (Exception e) {
		}
	}
}
