package dranonix.reggae.musics;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dranonix.reggae.musics";
}
