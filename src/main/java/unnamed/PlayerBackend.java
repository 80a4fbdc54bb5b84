package unnamed;

/** One audio player backend of the audio plugin (audioplayers' Player; that plugin is not on the class path). */
public interface PlayerBackend {
    void attachPlayer(PlayerListener listener);

    Integer getCurrentPosition();

    Integer getDuration();

    boolean isZeroLength();

    void pause();

    void prepare();

    void release();

    void reset();

    void seekTo(int position);

    void setAudioAttributes(AudioContext audioContext);

    void setLooping(boolean looping);

    void setPlaybackSpeed(float speed);

    void setVolume(float left, float right);

    void start();

    void stop();
}
