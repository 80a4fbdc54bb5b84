// The library roles of MediaBridge (an R8-merged class) left out of the build, kept verbatim as the
// first commit has them: the Flutter engine's channel internals (basic message and event channel
// handlers, key event and keyboard channels, the localization channel), the audio plugin's
// MediaPlayer backend (audioplayers is not on the class path), media3-exoplayer-hls' playlist
// parser factory (no HLS module), jsoup's outer-HTML visitor and media3's extension loader and
// video sink (package-private members), and the role of kind 28. Nothing in the program builds
// these roles. See the README.
package unnamed;

abstract class MediaBridgeLibraryRoles {
	public static SharedState sharedState;

	/**
	 * Kind 10, the extension loader. Secondary starts false and becomes true the first time
	 * loading the constructor throws ClassNotFoundException. After that, newExtractor returns null
	 * without trying to load again.
	 */
	public MediaBridge(ErrorReporter reporter) {
		this.kind = 10;
		this.primary = reporter;
		this.secondary = new AtomicBoolean(false);
	}

	/**
	 * Kind 11 keeps the host as primary and the options as secondary. The StateBox and Format3
	 * built here are not stored in any field of this object.
	 */
	public MediaBridge(HostComponent host, HostOptions options) {
		this.kind = 11;
		this.primary = host;
		this.secondary = options;
		StateBox stateBox = new StateBox();
		new Format3(stateBox);
	}

	/**
	 * Kind 23 answers keyboard-state calls. Secondary is the decode state whose target
	 * handleMethodCall reads. Primary starts as an empty HashMap, which is the answer given while
	 * that target is null.
	 */
	public MediaBridge(ImageDecodeState state) {
		this.kind = 23;
		this.secondary = state;
		this.primary = new HashMap();
	}

	/**
	 * Kind 29 writes outer HTML. An encoder for the settings' charset is made once here and stored
	 * in the settings' holder before writeNode or writeTo runs.
	 */
	public MediaBridge(Appendable appendable, ParserSettings settings) {
		this.kind = 29;
		this.primary = appendable;
		this.secondary = settings;
		CharsetEncoder newEncoder = settings.charset.newEncoder();
		settings.encoderHolder.set(newEncoder);
	}

	/**
	 * Kind 22 forwards key events. Secondary's combiner turns each event's unicode char into the
	 * character sent, and primary is the channel the events go out on.
	 */
	public MediaBridge(KeyEventChannel keyEventChannel) {
		this.kind = 22;
		this.secondary = new KeyCharacterCombiner();
		this.primary = keyEventChannel;
	}

	/**
	 * Kind 24 registers a handler on the flutter/localization channel. The channel uses the method
	 * codec, and the handler holds a reference back to this object.
	 */
	public MediaBridge(ChannelMessenger messenger) {
		this.kind = 24;
		ImageDecodeState handler = new ImageDecodeState(27, this);
		this.primary = new BinderProxy(messenger, "flutter/localization", MessageCodec.methodCodec, null);
		((BinderProxy) this.primary).setMethodCallHandler(handler);
	}

	/**
	 * Kind 25 is the MediaPlayer backend. The player gets the audio attributes of the session's
	 * current audio context as soon as it is made. This happens before any prepare call.
	 */
	public MediaBridge(AudioSessionManager audioSessionManager) {
		this.kind = 25;
		this.primary = audioSessionManager;
		MediaPlayer createMediaPlayer = createMediaPlayer(audioSessionManager);
		createMediaPlayer.setAudioAttributes(audioSessionManager.audioContext.toAudioAttributes());
		this.secondary = createMediaPlayer;
	}

	/**
	 * Kind 14 is an event channel handler and installs itself as the channel's handler.
	 * cancelRequest later sets that handler back to null.
	 */
	public MediaBridge(ObjectTriple channel) {
		this.kind = 14;
		this.primary = channel;
		channel.setHandler(this);
	}

	/**
	 * Kind 28 sets the format's listener to a new Format of kind 5 that wraps this object.
	 */
	public MediaBridge(EventSource source, Format format) {
		this.kind = 28;
		this.primary = source;
		this.secondary = format;
		format.listener = new Format(5, this);
	}

	/**
	 * Wires the prepared, completion, seek and error listeners to the session manager. The
	 * buffering listener is built without one.
	 */
	private static MediaPlayer createMediaPlayer(AudioSessionManager audioSessionManager) {
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(new PlayerPreparedListener(audioSessionManager));
		player.setOnCompletionListener(new PlayerCompletionListener(audioSessionManager));
		player.setOnSeekCompleteListener(new PlayerSeekListener(audioSessionManager));
		player.setOnErrorListener(new PlayerErrorListener(audioSessionManager));
		player.setOnBufferingUpdateListener(new PlayerBufferingListener());
		return player;
	}

	/**
	 * getAndSet on closed means only the first cancel for a sink sends anything. That send is a
	 * null message on the channel name, and it goes only while the sink is still the channel's
	 * current one. Secondary and the channel handler are cleared on every call.
	 */
	public final void cancelRequest() {
		EventSinkHandle sink = (EventSinkHandle) this.secondary;
		if (sink != null) {
			ObjectTriple channel = sink.channel;
			if (!sink.closed.getAndSet(true)) {
				if (((AtomicReference) channel.second).get() == sink) {
					ObjectTriple target = (ObjectTriple) channel.third;
					((Messenger) target.first).send((String) target.second, null);
				}
			}
			this.secondary = null;
		}
		((ObjectTriple) this.primary).setHandler(null);
	}

	/**
	 * The error is dropped when there is no sink or the sink is closed. It is also dropped when
	 * the channel's AtomicReference now holds a different sink, so a replaced sink cannot send on
	 * the live stream.
	 */
	public final void sendError(String code, String message, Object details) {
		EventSinkHandle sink = (EventSinkHandle) this.secondary;
		if (sink == null) {
			return;
		}
		ObjectTriple channel = sink.channel;
		if (sink.closed.get()) {
			return;
		}
		if (((AtomicReference) channel.second).get() == sink) {
			ObjectTriple target = (ObjectTriple) channel.third;
			((Messenger) target.first).send((String) target.second, ((MethodCodec) target.third).encodeErrorEnvelope(code, message, details));
		}
	}

	/**
	 * The lock on the flag makes the check, the constructor lookup and the flag update one step
	 * across threads. A missing class gives null now and on every later call. Any other lookup
	 * failure, or a failure of newInstance, is rethrown unchecked.
	 */
	public final Extractor newExtractor(Object... arguments) {
		Constructor constructorOrThrow;
		AtomicBoolean atomicBoolean = (AtomicBoolean) this.secondary;
		synchronized (atomicBoolean) {
			if (atomicBoolean.get()) {
				constructorOrThrow = null;
			} else {
				try {
					constructorOrThrow = ((ErrorReporter) this.primary).loadConstructor();
				} catch (ClassNotFoundException ignored) {
					((AtomicBoolean) this.secondary).set(true);
					constructorOrThrow = null;
				} catch (Exception e) {
					throw new RuntimeException("Error instantiating extension", e);
				}
			}
		}
		if (constructorOrThrow == null) {
			return null;
		}
		try {
			return (Extractor) constructorOrThrow.newInstance(arguments);
		} catch (Exception e2) {
			throw new IllegalStateException("Unexpected error creating extractor", e2);
		}
	}

	/**
	 * Encodes the reply with the codec held third in the parent object's channel triple. The
	 * encoded reply then goes to this object's reply handler.
	 */
	@Override
	public final void onResult(Object reply) {
		((PlatformReplyHandler) this.primary).reply(((ByteMessageCodec) ((ObjectTriple) ((MediaBridge) this.secondary).secondary).third).encodeMessage(reply));
	}

	/**
	 * The payload is the arguments plus an "event" key, and "event" overwrites a key of that name.
	 * For example, event "play" with no arguments sends {event: play}, while {pos: 5} sends {pos:
	 * 5, event: play} in insertion order. Sends follow the same sink rules as sendError.
	 */
	public final void sendEvent(String event, HashMap arguments) {
		EventSinkHandle sink = (EventSinkHandle) this.secondary;
		if (sink == null) {
			return;
		}
		Map payload;
		if (arguments.isEmpty()) {
			payload = Collections.singletonMap("event", event);
		} else {
			AbstractMap linkedHashMap = new LinkedHashMap(arguments);
			linkedHashMap.put("event", event);
			payload = linkedHashMap;
		}
		ObjectTriple channel = sink.channel;
		if (sink.closed.get()) {
			return;
		}
		if (((AtomicReference) channel.second).get() == sink) {
			ObjectTriple target = (ObjectTriple) channel.third;
			((Messenger) target.first).send((String) target.second, ((MethodCodec) target.third).encodeSuccessEnvelope(payload));
		}
	}

	/**
	 * Nodes named #text have no tail, so only element nodes write one. IOException is rethrown as
	 * the unchecked WriteException.
	 */
	@Override
	public final void writeNode(TextNode textNode, int depth) {
		if (textNode.nodeName().equals("#text")) {
			return;
		}
		try {
			textNode.writeTail((Appendable) this.primary, depth, (ParserSettings) this.secondary);
		} catch (IOException e) {
			throw new WriteException(e);
		}
	}

	@Override
	public final void writeTo(TextNode textNode, int depth) {
		try {
			textNode.writeHead((Appendable) this.primary, depth, (ParserSettings) this.secondary);
		} catch (IOException e) {
			throw new WriteException(e);
		}
	}

	/**
	 * Resetting first puts the player back in its idle state before the listener attaches to it.
	 */
	@Override
	public final void attachPlayer(PlayerListener listener) {
		reset();
		listener.attachTo((MediaPlayer) this.secondary);
	}

	/**
	 * Both derive methods wrap the factory's result in a new object of kind 17 with the same list.
	 * That keeps openFile's list copying on derived factories.
	 */
	@Override
	public final UriFileOpener deriveDefault() {
		return new MediaBridge(17, ((PlaylistParserFactory) this.primary).deriveDefault(), (List) this.secondary);
	}

	@Override
	public final UriFileOpener deriveWith(MainPlaylist mainPlaylist, MediaPlaylist previousPlaylist) {
		return new MediaBridge(17, ((PlaylistParserFactory) this.primary).deriveWith(mainPlaylist, previousPlaylist), (List) this.secondary);
	}

	@Override
	public final Integer getCurrentPosition() {
		return ((MediaPlayer) this.secondary).getCurrentPosition();
	}

	/**
	 * MediaPlayer reports -1 when the duration is unknown, and that becomes null. isZeroLength
	 * then treats null and 0 alike.
	 */
	@Override
	public final Integer getDuration() {
		int duration = ((MediaPlayer) this.secondary).getDuration();
		if (duration == -1) {
			return null;
		}
		return Integer.valueOf(duration);
	}

	/**
	 * Kind 4 decodes a basic message and hands it on with a kind 3 reply wrapper. Every other kind
	 * decodes a method call. On a RuntimeException, kind 4 replies null and other kinds reply with
	 * the failure envelope carrying the message and stack trace. Either way the Dart caller is not
	 * left waiting.
	 */
	@Override
	public final void handle(ByteBuffer message, PlatformReplyHandler replyHandler) {
		switch (this.kind) {
			case 4:
				ObjectTriple channel = (ObjectTriple) this.secondary;
				try {
					((ImageDecodeState) this.primary).handleMessage(((ByteMessageCodec) channel.third).decodeMessage(message), new MediaBridge(this, replyHandler, 3, false));
					return;
				} catch (RuntimeException e) {
					Log.e("BasicMessageChannel#".concat((String) channel.second), "Failed to handle message", e);
					replyHandler.reply(null);
					return;
				}
			default:
				BinderProxy binderProxy = (BinderProxy) this.secondary;
				MethodCodec codec = (MethodCodec) binderProxy.codec;
				ArgumentMap call = codec.decodeMethodCall(message);
				try {
					((MethodCallHandler) this.primary).handleMethodCall(call, new CallResult(0, this, replyHandler));
					return;
				} catch (RuntimeException e2) {
					Log.e("MethodChannel#" + ((String) binderProxy.name), "Failed to handle method call", e2);
					replyHandler.reply(codec.encodeFailure(e2.getMessage(), Log.getStackTraceString(e2)));
					return;
				}
		}
	}

	/**
	 * Only action 0 (down) and 1 (up) are forwarded; any other action is reported unhandled at
	 * once. The channel's answer reaches the delegate through two nested adapters, kinds 28 and
	 * 27.
	 */
	@Override
	public final void handleKeyEvent(KeyEvent keyEvent, KeyEventDelegate keyEventDelegate) {
		int action = keyEvent.getAction();
		if (action != 0 && action != 1) {
			keyEventDelegate.onKeyEventHandled(false);
			return;
		}
		Character character = ((KeyCharacterCombiner) this.secondary).combine(keyEvent.getUnicodeChar());
		boolean isKeyDown = action == 0;
		KeyEventChannel keyEventChannel = (KeyEventChannel) this.primary;
		CallbackAdapter responseCallback = new CallbackAdapter(27, keyEventDelegate);
		ObjectTriple channel = keyEventChannel.channel;
		HashMap hashMap = new HashMap();
		hashMap.put("type", isKeyDown ? "keydown" : "keyup");
		hashMap.put("keymap", "android");
		hashMap.put("flags", Integer.valueOf(keyEvent.getFlags()));
		hashMap.put("plainCodePoint", Integer.valueOf(keyEvent.getUnicodeChar(0)));
		hashMap.put("codePoint", Integer.valueOf(keyEvent.getUnicodeChar()));
		hashMap.put("keyCode", Integer.valueOf(keyEvent.getKeyCode()));
		hashMap.put("scanCode", Integer.valueOf(keyEvent.getScanCode()));
		hashMap.put("metaState", Integer.valueOf(keyEvent.getMetaState()));
		hashMap.put("character", character.toString());
		hashMap.put("source", Integer.valueOf(keyEvent.getSource()));
		hashMap.put("deviceId", Integer.valueOf(keyEvent.getDeviceId()));
		hashMap.put("repeatCount", Integer.valueOf(keyEvent.getRepeatCount()));
		channel.send(hashMap, new CallbackAdapter(28, responseCallback));
	}

	/**
	 * While the decode state's target is null, every method gets primary's current map. Once it is
	 * set, only getKeyboardState is answered, and primary is refreshed with an unmodifiable view
	 * of the first responder's pressed keys.
	 */
	@Override
	public final void handleMethodCall(ArgumentMap call, CallResult result) {
		ObjectTriple responders = (ObjectTriple) ((ImageDecodeState) this.secondary).target;
		if (responders == null) {
			result.success((Map) this.primary);
			return;
		}
		if (!call.method.equals("getKeyboardState")) {
			result.notImplemented();
			return;
		}
		try {
			this.primary = Collections.unmodifiableMap(((KeyboardStateResponder) ((KeyResponder[]) responders.first)[0]).pressedKeys);
		} catch (IllegalStateException e) {
			result.error("error", e.getMessage(), null);
		}
		result.success((Map) this.primary);
	}

	@Override
	public final boolean isZeroLength() {
		Integer duration = getDuration();
		return duration == null || duration.intValue() == 0;
	}

	/**
	 * A null or empty list returns the parsed playlist unchanged. Otherwise the playlist is copied
	 * with the list.
	 */
	@Override
	public final ParsedPlaylist openFile(Uri uri, PlaylistInput input) throws PlaylistIoException, ParserException {
		ParsedPlaylist openFile = ((UriFileOpener) this.primary).openFile(uri, input);
		List list = (List) this.secondary;
		if (list == null || list.isEmpty()) {
			return openFile;
		}
		return (ParsedPlaylist) openFile.copy(list);
	}

	@Override
	public final void pause() {
		((MediaPlayer) this.secondary).pause();
	}

	@Override
	public final void prepare() {
		((MediaPlayer) this.secondary).prepareAsync();
	}

	/**
	 * The player is reset before it is released.
	 */
	@Override
	public final void release() {
		MediaPlayer mediaPlayer = (MediaPlayer) this.secondary;
		mediaPlayer.reset();
		mediaPlayer.release();
	}

	@Override
	public final void reset() {
		((MediaPlayer) this.secondary).reset();
	}

	@Override
	public final void seekTo(int position) {
		((MediaPlayer) this.secondary).seekTo(position);
	}

	/**
	 * A wake mode of 1, a partial wake lock, is set only when the audio context asks to stay
	 * awake. Leaving stayAwake off does not clear a wake mode set earlier.
	 */
	@Override
	public final void setAudioAttributes(AudioContext audioContext) {
		MediaPlayer mediaPlayer = (MediaPlayer) this.secondary;
		mediaPlayer.setAudioAttributes(audioContext.toAudioAttributes());
		if (audioContext.stayAwake) {
			mediaPlayer.setWakeMode(((AudioSessionManager) this.primary).owner.context.getApplicationContext(), 1);
		}
	}

	@Override
	public final void setLooping(boolean looping) {
		((MediaPlayer) this.secondary).setLooping(looping);
	}

	/**
	 * Reads the current params and changes only the speed, so the other playback parameters keep
	 * their values.
	 */
	@Override
	public final void setPlaybackSpeed(float speed) {
		MediaPlayer mediaPlayer = (MediaPlayer) this.secondary;
		mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
	}

	@Override
	public final void setVolume(float left, float right) {
		((MediaPlayer) this.secondary).setVolume(left, right);
	}

	/**
	 * Playback starts by applying the session's rate. MediaPlayer starts a prepared or paused
	 * player when it is given a non-zero speed.
	 */
	@Override
	public final void start() {
		setPlaybackSpeed(((AudioSessionManager) this.primary).playbackRate);
	}

	@Override
	public final void stop() {
		((MediaPlayer) this.secondary).stop();
	}
}
