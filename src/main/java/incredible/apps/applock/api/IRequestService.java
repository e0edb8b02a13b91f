package incredible.apps.applock.api;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Retrofit service of the theme server; the body is the catalogue {"themes":[...]}.
 */
public interface IRequestService {

    @GET("themes.json")
    Call<ResponseBody> loadThemes();
}
