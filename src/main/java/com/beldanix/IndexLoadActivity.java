/*
 * Splash activity: onCreate switches to a full-screen, title-less layout, starts the push and
 * crash-report SDKs, then registers the update check that begins the load chain. The two load
 * steps each build an ApiResponseInterface and a NetApiUtil bound to it, reusing the same two
 * fields, so only the latest step's pair is held. A successful load replaces a whole KJDB table
 * rather than merging into it. When an update is available the chain stops at the update dialog.
 */
package com.beldanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.igexin.sdk.PushManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pgyersdk.crash.PgyCrashManager;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.beldanix.activitys.MainActivity;
import com.beldanix.model.AdvImgsJsonModel;
import com.beldanix.model.AdvImgsModel;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.ProductClassModel;
import com.beldanix.model.ProductClassesJsonModel;
import com.beldanix.model.TopProductClassModel;
import com.beldanix.service.ApiResponseInterface;
import com.beldanix.service.NetApiUtil;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.DialogHelper;

import java.util.List;

import org.apache.http.Header;
import org.kymjs.kjframe.KJDB;

/**
 * Startup screen that chains its loads: update check, then product classes, then carousel images,
 * then MainActivity. Each step starts from the previous step's callbacks; a failed load shows a
 * notice and the chain goes on with what was cached before.
 */
public class IndexLoadActivity extends Activity{
	// 调试的TAG
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Points at the activity itself, so the anonymous callbacks below can reach it for database
	 * and dialog calls.
	 */
	public Context mContext = this;
	/**
	 * Reassigned by each load step; it holds the callback of whichever step started last.
	 */
	ApiResponseInterface apiResponseInterface;
	NetApiUtil netApiUtil;

	 
	@Override
   public void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       // Window features must be requested before setContentView, so this order is required.
	       requestWindowFeature(Window.FEATURE_NO_TITLE);
	       //全屏显示,隐藏状态栏
	       getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
	       setContentView(R.layout.activity_firstloading);
	       // Takes the application context, which outlives this activity; the activity finishes
	       // once MainActivity opens.
	       PushManager.getInstance().initialize(this.getApplicationContext());// 个推 初始化
			PgyCrashManager.register(this);
			// Starts the chain; nothing else loads until the update listener answers.
			pgyUpdateVersion();
	 }

	 /**
	  * Sends a GET with a fixed token header and only logs the response text; no state changes on
	  * success or failure.
	  */
	 public void getBookingOrderInfo(){
	      AsyncHttpClient ahc = new AsyncHttpClient();
	      ahc.addHeader(AppConfig.TOKEN_KEY,"123");
	      ahc.get(mContext,"https://api.example/api/SuperHeroes",null,"application/json;charset=UTF-8",new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			        try {
			            String objStr = (new String(responseBody));
			            Log.i(TAG,"http://api.example/api/SuperHeroesgetBookingOrderInfo-----"+objStr);
			        } catch (Exception ex) {
			            if(AppConfig.IS_DEBUG){
			                Log.e(TAG, "返回数据格式错误" + ex.getMessage());
			            }
			        }
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				    try {
			            // A null body makes new String throw, and the catch below reports it
			            // instead of letting the callback crash.
			            String objStr = (new String(responseBody));
			            Log.e(TAG, "getBookingOrderInfo onFailure "+statusCode + error.getMessage()+objStr);
			        } catch (Exception ex) {
			            ex.printStackTrace();
			        }
				}
	      });
	}
	//检查版本升级
	protected void  pgyUpdateVersion(){
		// Only onNoUpdateAvailable goes on to the product-class load. onUpdateAvailable just shows
		// the dialog, whose single button starts the download, so the chain does not continue from
		// there.
		PgyUpdateManager.register(this,
				 new UpdateManagerListener() {
				 
				 	@Override
					public void onUpdateAvailable(final String result) {
							// 将新版本信息封装到AppBean中
							final AppBean appBean = getAppBeanFromString(result);

								// 弹出对话框是否确定更新
							new AlertDialog.Builder(IndexLoadActivity.this)
								.setTitle("更新")
								.setMessage("示例App版本有更新了！")
								.setNegativeButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startDownloadTask(IndexLoadActivity.this,appBean.getDownloadURL());
									}
								}).show();
						}

					@Override
					public void onNoUpdateAvailable() {
						getProductClassesJsonModel(mContext);
				 	}
				 });
	}

// 界面切换
	public void GoToSystem() {
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes the splash from the back stack, so Back in MainActivity does not
		// return here.
		this.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	  public void onPause() {
	      super.onPause();
	  }
	   /**
     * 轮播图 后台json数据
     */
    protected void getAdvImgsJsonModel(final Context context) {
        apiResponseInterface = new ApiResponseInterface() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Object object) {
                // The cast assumes NetApiUtil delivers an AdvImgsJsonModel for this request; any
                // other type throws ClassCastException.
                AdvImgsJsonModel advImgsJsonModel = (AdvImgsJsonModel) object;
                //数据库存储
                if (advImgsJsonModel != null) {

                    // An empty list leaves the cached images untouched, so an empty response does
                    // not wipe the old cache.
                    if (advImgsJsonModel.getRoot().size() > 0) {
                        KJDB kjdb = KJDB.create(mContext, AppConfig.IS_DEBUG);
                        // Deleting with the always-true condition clears the table, so together
                        // with the saves below the cache is replaced, not merged; for example, 2
                        // old rows and 3 new images leave 3 rows.
                        List<AdvImgsModel> list = kjdb.findAllByWhere(AdvImgsModel.class, " 1=1");
                        if (list != null && list.size() > 0) {
                            kjdb.deleteByWhere(AdvImgsModel.class, " 1=1");
                        }
                        for (AdvImgsModel advImg : advImgsJsonModel.getRoot()) {
                            kjdb.save(advImg);
                        }
                        Log.e("TAG", " 轮播图 数据缓存至数据库中 size():：" + advImgsJsonModel.getRoot().size());
                    }
                }
                // MainActivity opens after any successful response, even when the image list was
                // null or empty; it then shows the images cached before, if any.
                GoToSystem();    // 最后缓冲轮播图以后  切换到 主显示界面
            }

            @Override
            public void onFailure(ErrorModel errorModel) {
                // Tells the user, then opens MainActivity on what was cached before.
                Log.e("TAG", " 抱歉，没有产品类别的 数据");
                DialogHelper.Alert(mContext, getString(R.string.default_error));
                GoToSystem();
            }
        };
        // Bound to this step's callback; the request starts at once.
        netApiUtil = new NetApiUtil(context, apiResponseInterface);
        netApiUtil.getAdvImgsJsonModel();
    }
	 /**
     * 产品类别 后台json 数据
     */
    protected void getProductClassesJsonModel(final Context context){
        // Same shape as the image step, but its success and its failure both lead to
        // getAdvImgsJsonModel rather than GoToSystem.
        apiResponseInterface = new ApiResponseInterface() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Object object) {
                ProductClassesJsonModel productClassesJsonModel = (ProductClassesJsonModel)object;

                if (productClassesJsonModel != null) {
                    // As with the images, an empty class list keeps the classes cached before.
                    if (productClassesJsonModel.getRoot().size() > 0) {
                        KJDB kjdb = KJDB.create(mContext, AppConfig.IS_DEBUG);
                        List<TopProductClassModel> list = kjdb.findAllByWhere(TopProductClassModel.class, " 1=1");
                        if (list != null && list.size() > 0) {
                            kjdb.deleteByWhere(TopProductClassModel.class, " 1=1");
                        }
                        // A fixed home entry with class id 258 is saved before the server's
                        // classes, so after a successful replace the table holds it.
                        TopProductClassModel homeClassModel = new TopProductClassModel();
                        homeClassModel.setTitle("首页");
                        homeClassModel.setClassId(258);
                        kjdb.save(homeClassModel);
                        // Only second-level entries are stored: each top entry adds its children
                        // but not itself, and one with a null or empty child list adds nothing.
                        // For example, two top entries with 3 and 0 children give 1 + 3 = 4 rows,
                        // counting the home entry.
                        for (ProductClassModel pcm : productClassesJsonModel.getRoot()) {
                            if (pcm.getList() != null && pcm.getList().size() > 0) {
                                for (ProductClassModel productClassModel : pcm.getList()) {
                                    TopProductClassModel topProductClassModel = new TopProductClassModel();
                                    topProductClassModel.setTitle(productClassModel.getTitle());
                                    topProductClassModel.setClassId(productClassModel.getId());
                                    kjdb.save(topProductClassModel);
                                }
                            }
                        }
                    
                        // The logged size counts top-level entries, not rows saved; in the example
                        // above it prints 2 while the table holds 4.
                        Log.e("TAG", " 产品类别 数据已成功缓存至SqlLite数据库中 size():：" +productClassesJsonModel.getRoot().size());
                    }
                }
                // Images load after any successful response, even when the class list was null or
                // empty.
                getAdvImgsJsonModel(mContext);

            }

            @Override
            public void onFailure(ErrorModel errorModel) {
                // Tells the user, then goes on with the images, keeping the classes cached before.
                Log.e("TAG",  " 抱歉，没有产品类别的 数据");
                DialogHelper.Alert(mContext, getString(R.string.default_error));
                getAdvImgsJsonModel(mContext);
            }
        };
        netApiUtil = new NetApiUtil(context, apiResponseInterface);
        netApiUtil.getProductClassesJsonModel();
    }
}
