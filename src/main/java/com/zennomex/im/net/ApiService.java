/*
 * Declares the Retrofit endpoints the IM module calls, each returning an RxJava Observable that
 * callers subscribe to on schedulers of their choosing. The calls cover group lifecycle (create,
 * fetch, update, join, quit, dismiss, owner transfer), saved groups, message history search, file
 * uploads, group bulletins, message collection, muting of groups and members, and user status and
 * token checks. Endpoints typed as Response<ResponseBody> hand back the raw HTTP reply, so callers
 * judge success by status code and read the error body themselves. The other endpoints are decoded
 * into model types by whatever converter the shared Retrofit client is configured with.
 */
package com.zennomex.im.net;

import com.zennomex.baselibrary.bean.IMGroupInfo;
import com.zennomex.baselibrary.dto.CollectionMessageRequest;
import com.zennomex.baselibrary.dto.GroupCreateInfo;
import com.zennomex.im.model.BanStatus;
import com.zennomex.im.model.Bullet;
import com.zennomex.im.model.GroupBanInfo;
import com.zennomex.im.model.IMHistory;
import com.zennomex.im.model.IMHistoryContext;
import com.zennomex.im.model.ImHistoryDate;
import com.zennomex.im.model.MessageReadList;
import com.zennomex.im.model.SearchMessage;
import com.zennomex.im.model.SimpleUserInfo;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Paths are relative, so each one is appended to the base URL of the Retrofit instance that builds
 * the proxy.
 */
public interface ApiService {

    @POST("hipsmsg/v1/im/groups?platform=null")
    Observable<IMGroupInfo> createGroup(@Body GroupCreateInfo body);

    @GET("hipsmsg/v1/im/groups?platform=null")
    Observable<ArrayList<IMGroupInfo>> getAllGroupList();

    /**
     * The group id goes in the path and the body carries the fields to change. The raw response is
     * returned, so the caller decides success from the status code.
     */
    @PUT("hipsmsg/v1/im/groups/{group_id}?platform=null")
    Observable<Response<ResponseBody>> updateGroupInfo(@Path("group_id") String groupId, @Body IMGroupInfo info);

    @GET("hipsmsg/v1/im/groups/{groupId}?platform=null")
    Observable<IMGroupInfo> getGroupInfo(@Path("groupId") String groupId);

    /**
     * Sends a GroupCreateInfo body with the group id, unlike quitGroupSelf, which posts only the
     * group id.
     */
    @POST("hipsmsg/v1/im/groups/{group_id}/quit?platform=null")
    Observable<Response<ResponseBody>> quitGroup(@Path("group_id") String groupId, @Body GroupCreateInfo info);

    @POST("hipsmsg/v1/im/groups/{group_id}/quit_self?platform=null")
    Observable<Response<ResponseBody>> quitGroupSelf(@Path("group_id") String groupId);

    /**
     * Posts to the group's join path, and the body describes who is added.
     */
    @POST("hipsmsg/v1/im/groups/{group_id}/join?platform=null")
    Observable<Response<ResponseBody>> inviteGroup(@Path("group_id") String groupId, @Body GroupCreateInfo info);

    /**
     * Uploads a single multipart part and reads the server reply as a plain String. The bucketName
     * query value is the only difference from uploadFile.
     */
    @Multipart
    @POST("hfle/v1/files/multipart?bucketName=hipsmsg")
    Observable<String> uploadImage(@Part MultipartBody.Part file);

    @Multipart
    @POST("hfle/v1/files/multipart?bucketName=hipsimfile")
    Observable<String> uploadFile(@Part MultipartBody.Part file);

    /**
     * Searches history by the criteria in IMHistory. The context and date variants below use their
     * own request models.
     */
    @POST("hipsmsg/v1/im/histories?platform=null")
    Observable<ArrayList<SearchMessage>> getHistories(@Body IMHistory body);

    /**
     * Called by the presenter with a term id, search type, direction, timestamp and size to load
     * messages around a point in time.
     */
    @POST("hipsmsg/v1/im/histories/context?platform=null")
    Observable<ArrayList<SearchMessage>> getHistoriesContext(@Body IMHistoryContext body);

    @POST("hipsmsg/v1/im/histories/date?platform=null")
    Observable<ArrayList<String>> getHistoriesDate(@Body ImHistoryDate body);

    @GET("hipsmsg/v1/im/groups/save_groups?platform=null")
    Observable<ArrayList<IMGroupInfo>> getMyGroupList();

    @POST("hipsmsg/v1/im/groups/{group_id}/save_groups?platform=null")
    Observable<Response<ResponseBody>> saveToContact(@Path("group_id") String groupId);

    @DELETE("hipsmsg/v1/im/groups/{group_id}/save_groups?platform=null")
    Observable<Response<ResponseBody>> deleteFromContact(@Path("group_id") String groupId);

    @GET("hipspfm/hippius/v1/contact/simple_detail")
    Observable<SimpleUserInfo> getSimpleUserInfo(@Query("employeeId") String employeeId,
                                                 @Query("userId") String userId,
                                                 @Query("groupId") String groupId);

    @POST("hipsmsg/v1/im/groups/{group_id}/dismiss?platform=null")
    Observable<Response<ResponseBody>> dismissGroup(@Path("group_id") String groupId);

    /**
     * The new owner is sent as the userId query value on a PUT, with no body.
     */
    @PUT("hipsmsg/v1/im/groups/{group_id}/changeOwner?platform=null")
    Observable<Response<ResponseBody>> transferGroupOwner(@Path("group_id") String groupId,
                                                          @Query("userId") String userId);

    /**
     * Paged bulletin list; page and size go out as query values.
     */
    @GET("hipsmsg/v1/im/groups/{group_id}/bulletins?platform=null")
    Observable<ArrayList<Bullet>> getBulletList(@Path("group_id") String groupId,
                                                @Query("page") int page,
                                                @Query("size") int size);

    @GET("hipsmsg/v1/im/groups/{group_id}/bulletins/latest?platform=null")
    Observable<Bullet> getLatestBullet(@Path("group_id") String groupId);

    /**
     * Shares its name with the paged list but takes a bulletin id instead. It returns the read
     * list for that one bulletin.
     */
    @GET("hipsmsg/v1/im/groups/{group_id}/bulletins/{bulletin_id}/read_list?platform=null")
    Observable<MessageReadList> getBulletList(@Path("group_id") String groupId,
                                              @Path("bulletin_id") String bulletin_id);

    @POST("hipsmsg/v1/im/groups/{group_id}/bulletins?platform=null")
    Observable<Bullet> createBullet(@Path("group_id") String groupId,
                                    @Body Bullet body);

    @DELETE("hipsmsg/v1/im/groups/{group_id}/bulletins/{bulletin_id}?platform=null")
    Observable<Response<ResponseBody>> deleteBullet(@Path("group_id") String groupId,
                                                    @Path("bulletin_id") String bulletin_id);

    @POST("hipsmsg/v1/im/groups/{group_id}/bulletins/{bulletin_id}/read?platform=null")
    Observable<Response<ResponseBody>> setBulletRead(@Path("group_id") String groupId,
                                                     @Path("bulletin_id") String bulletin_id);

    /**
     * Collects one message by id. The batch overload below, taking a list body, is the one the
     * presenter uses.
     */
    @Deprecated
    @POST("hipsmsg/v1/im/message_collect/{message_id}")
    Observable<Response<ResponseBody>> collectMessage(@Path("message_id") String messageId,
                                                      @Query("type") String type,
                                                      @Query("sendTimeStamp") long sendTimeStamp);

    @POST("hipsmsg/v1/im/message_collect")
    Observable<Response<ResponseBody>> collectMessage(@Body ArrayList<CollectionMessageRequest> body);

    /**
     * The raw response is returned because the body is plain text; the presenter compares it with
     * "true".
     */
    @GET("hipsmsg/v1/im/users/imStatus")
    Observable<Response<ResponseBody>> getIMStatus(@Query("userId") String userId);

    @POST("hipsmsg/v1/im/groups/{group_id}/ban_group?platform=null")
    Observable<Response<ResponseBody>> banGroup(@Path("group_id") String groupId);

    @POST("hipsmsg/v1/im/groups/{group_id}/not_ban_group?platform=null")
    Observable<Response<ResponseBody>> unBanGroup(@Path("group_id") String groupId);

    @GET("hipsmsg/v1/im/groups/all_ban_group?platform=null")
    Observable<ArrayList<String>> getBanGroupList();

    @GET("hipsmsg/v1/im/groups/{group_id}/ban_group?platform=null")
    Observable<GroupBanInfo> queryBanList(@Path("group_id") String groupId);

    @POST("hipsmsg/v1/im/groups/{group_id}/ban_member?platform=null")
    Observable<Response<ResponseBody>> banGroupMember(@Path("group_id") String groupId, @Query("userIds") String[] userids);

    @POST("hipsmsg/v1/im/groups/{group_id}/not_ban_member?platform=null")
    Observable<Response<ResponseBody>> unBanGroupMember(@Path("group_id") String groupId, @Query("userIds") String[] userids);

    @GET("hipsmsg/v1/im/groups/{group_id}/ban_status?platform=null")
    Observable<BanStatus> getBanStatus(@Path("group_id") String groupId);

    /**
     * The return type is written fully qualified because retrofit2.Response is already imported
     * under the short name.
     */
    @POST("hipsmsg/v1/im/checkToken?platform=null")
    Observable<com.zennomex.baselibrary.dto.Response> checkToken(@Query("userId") String userId);
}
