/*
 * Starts the two server stand-ins on 127.0.0.1, each on a free port: ApiStub (for the API that
 * OnCallService calls) and FoodDataStub (for the food data service that SyncTask calls), and
 * points the app at them through the system properties foodbank.api.url and foodbank.sync.url.
 * Data files are read relative to the project root: src/main/assets/seed_foods.json,
 * stubs/services/food_updates.json, stubs/services/food_photo.png, stubs/services/users.txt.
 */
package co.galveren.stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StubServers {

    public static final String API_PROPERTY = "foodbank.api.url";
    public static final String SYNC_PROPERTY = "foodbank.sync.url";

    private final ApiStub mApi;
    private final FoodDataStub mFood;

    private StubServers(ApiStub api, FoodDataStub food) {
        mApi = api;
        mFood = food;
    }

    /** Starts both with the working directory as the project root (as Maven runs the tests). */
    public static StubServers start() throws IOException {
        return start(Paths.get(""));
    }

    public static StubServers start(Path projectRoot) throws IOException {
        Path services = projectRoot.resolve("stubs/services");
        FoodDataStub food = new FoodDataStub(
                projectRoot.resolve("src/main/assets/seed_foods.json"),
                services.resolve("food_updates.json"),
                services.resolve("food_photo.png"));
        ApiStub api = new ApiStub(services.resolve("users.txt"), food.foods());
        food.start();
        try {
            api.start();
        } catch (IOException e) {
            food.stop();
            throw e;
        }
        System.setProperty(API_PROPERTY, api.url());
        System.setProperty(SYNC_PROPERTY, food.url());
        return new StubServers(api, food);
    }

    public String apiUrl() {
        return mApi.url();
    }

    public String syncUrl() {
        return mFood.url();
    }

    /** Stops both servers and clears the two properties, so the built-in addresses apply again. */
    public void stop() {
        mApi.stop();
        mFood.stop();
        System.clearProperty(API_PROPERTY);
        System.clearProperty(SYNC_PROPERTY);
    }
}
