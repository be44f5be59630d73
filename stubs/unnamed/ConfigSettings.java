// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (Firebase is not served): the developer-mode setting.
package unnamed;

public class ConfigSettings {
    private final boolean developerMode;

    private ConfigSettings(boolean developerMode) {
        this.developerMode = developerMode;
    }

    public boolean isDeveloperModeEnabled() {
        return developerMode;
    }

    public static class ConfigSettingsBuilder {
        private boolean developerMode;

        public ConfigSettingsBuilder setDeveloperModeEnabled(boolean enabled) {
            developerMode = enabled;
            return this;
        }

        public ConfigSettings build() {
            return new ConfigSettings(developerMode);
        }
    }
}
