/*
 * Shows a paged product list in a pull-to-refresh list. For pageViewType 0 it also shows a
 * carousel header of ad images read from the local KJDB store. onCreate builds the page-1 URL, and
 * onCreateView inflates once and calls getdata. getdata fetches over the network, or falls back
 * when offline, then getshowdata parses the result, appends it, advances page, adds the header
 * once and creates the adapter once. List taps open ProductDetailActivity directly, while carousel
 * taps first fetch the product by id through NetApiUtil. A background thread posts to handler
 * every 3000 ms to turn the carousel, and onDestroy interrupts it.
 */
package com.beldanix.conentFrament;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.beldanix.R;
import com.beldanix.activitys.ProductDetailActivity;
import com.beldanix.control.TouTiaoViewPager;
import com.beldanix.customAdapter.ProductListAdapter;
import com.beldanix.model.AdvImgsModel;
import com.beldanix.model.ErrorModel;
import com.beldanix.model.ProductModel;
import com.beldanix.model.ProductsJsonModel;
import com.beldanix.model.WebModel;
import com.beldanix.pullRefreshViewX.PullToRefreshBase;
import com.beldanix.pullRefreshViewX.PullToRefreshListView;
import com.beldanix.service.ApiResponseInterface;
import com.beldanix.service.NetApiUtil;
import com.beldanix.utils.AppConfig;
import com.beldanix.utils.CommonUtil;
import com.beldanix.utils.DialogHelper;
import com.beldanix.utils.JSONUtil;
import com.beldanix.utils.LogUtils;
import com.beldanix.utils.XutilsGetData;

import java.util.ArrayList;
import java.util.List;

import org.kymjs.kjframe.KJDB;

public class ProductListFrament extends Fragment {
    private String TAG = ProductListFrament.class.getSimpleName();
    private View view;
    private PullToRefreshListView prlProductList;
    private String url = null;
    /**
     * Next page to request. It starts at 1, is reset to 1 by a refresh and goes up by one after
     * each parse that yields a root list.
     */
    private int page = 1;
    /**
     * 0 means the query is sent with productClass=0 and the list gets the carousel header; any
     * other value filters by productClass and shows no header.
     */
    private int pageViewType = 0;
    private XutilsGetData xutilsGetData;
    private List<ProductModel> productModels = new ArrayList<>();
    private ProductListAdapter productListAdapter;
    private List<AdvImgsModel> advImgsModels = new ArrayList<>();
    /**
     * Recomputed by every getshowdata call and passed to the list to allow or stop scroll loading.
     */
    boolean hasMoreData = false;
    /**
     * Cleared after the first header is added, so refreshes never stack a second carousel above
     * the list.
     */
    boolean needLunboHeader = true;

    private View lunboView;
    private TouTiaoViewPager lunbo_viewPager;
    private LinearLayout linearLayouticon;
    private ImageView beforicon;
    private List<Lunbo> lunboList = new ArrayList<>();

    private Thread thread;
    /**
     * Number of carousel images. showLunbo, onPageSelected and Lunboadapter all use it to map an
     * endless pager position to an image index.
     */
    int size = 0;
    /**
     * Runs on the looper of the thread that created the fragment and only moves the pager forward
     * by one page per message. Messages come only from the timer thread, which is started only
     * after lunbo_viewPager is set.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            lunbo_viewPager.setCurrentItem(lunbo_viewPager.getCurrentItem() + 1);
        }
    };

    private int productClass;
    int productId;

    /**
     * One XutilsGetData is created per fragment instance and reused by every request and by
     * onStop.
     */
    public ProductListFrament() {
        xutilsGetData = new XutilsGetData();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here. A missing key reads as 0, which for the second key
        // selects the all-products list with the header.
        productClass = bundle.getInt("QjpPOzaoCJTGoFyK");
        pageViewType = bundle.getInt("IMxp3aunbk4vhAnj");
        Log.e(TAG, "productClass =" + productClass);
        // Built once with page 1 and kept, so every pull-down refresh asks for the first page
        // again.
        url = geturl(productClass, page, pageViewType);
    }

    private String geturl(int productClass, int page, int pageViewType) {
        int pc = 0;
        if (pageViewType == 0) {
            pc = 0;
        } else {
            pc = productClass;
        }
        // Example: pageViewType 0, productClass 5, page 2 gives
        // "...StoreService.ashx?productClass=0&sort=1&page=2&pageSize=" + PAGE_SIZE1 +
        // "&action=GetAllProducts".
        return AppConfig.API_SERVER +
                "StoreService.ashx?" +
                "productClass=" + pc +
                "&sort=1" +
                "&page=" +
                page +
                "&pageSize=" + AppConfig.PAGE_SIZE1 +
                "&action=GetAllProducts";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            // The inflated view is cached, so a later onCreateView returns it without inflating or
            // fetching again. If inflation throws, the error is printed and null is returned.
            if (view == null) {
                view = initview(inflater);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private View initview(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.frament_product_list, null, false);

        prlProductList = (PullToRefreshListView) view.findViewById(R.id.prlProductList);
        // The first load uses refresh=true, so the list starts empty and page starts at 1.
        getdata(url, true);

        // Loading more happens when the list is scrolled to its end, not by pulling up; either way
        // it arrives in onPullUpToRefresh.
        prlProductList.setPullLoadEnabled(false);
        prlProductList.setScrollLoadEnabled(true);
        prlProductList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getdata(url, true);
                //设置上一次重载更新到现在的时间 这里是当前系统时间
                prlProductList.setLastUpdatedLabel(CommonUtil.getStringDate());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The URL is rebuilt from the current page, and refresh=false makes getshowdata
                // append to the list instead of replacing it.
                getdata(geturl(productClass, page, pageViewType), false);
            }
        });

        prlProductList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The raw position still counts the carousel header when there is one;
                // frament2activity removes that offset.
                frament2activity(position);

            }
        });

        return view;
    }

    //请求 数据
    public void getdata(String url, final boolean refresh) {
        try {
            Log.e(TAG, "此时的请求url为：" + url);
            // Online, the parsed result reaches getshowdata only through the callback, so anything
            // after this call cannot rely on the list being filled yet.
            if (CommonUtil.isNetWork(getActivity())) {
                xutilsGetData.xUtilsHttp(getActivity(), url, new XutilsGetData.CallBackHttp() {
                    @Override
                    public void handleData(String data) {
                        LogUtils.e("xinwenactivity==data==", data + "");
                        getshowdata(data, refresh);
                    }
                }, true);
            } else {
                // With no network, fall back to whatever getData returns for this URL. Nothing is
                // shown when it returns null; only the refresh indicators are completed.
                String data = xutilsGetData.getData(getActivity(), url, null);
                if (data != null)
                    getshowdata(data, refresh);
                else {
                    prlProductList.onPullDownRefreshComplete();
                    prlProductList.onPullUpRefreshComplete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //解析数据
    private void getshowdata(String data, boolean refresh) {

        if (refresh) {
            productModels.clear();
            // The refreshed list is page 1 again, so the next pull-up asks for page 2.
            page = 1;
        }
        // Reset before parsing, so an unparsable response or a null root leaves it false. Loading
        // then stops and the end-of-list alert appears.
        hasMoreData = false;
        ProductsJsonModel productsJsonModel = (ProductsJsonModel) JSONUtil.JSONToObj(data, ProductsJsonModel.class);
        if (productsJsonModel != null && productsJsonModel.getRoot() != null) {
            productModels.addAll(productsJsonModel.getRoot());
            // Page is only advanced when a root list came back. Example: after the first load page
            // is 2, and the next scroll load requests page 2 and leaves page at 3.
            page++;
            hasMoreData = true;
            Log.w(TAG, "本次刷新获取的数据：ProductsJsonModel" + productsJsonModel.getRoot().size());
        }
        //从数据库读取轮播图数据
        KJDB kjdb = KJDB.create(getActivity(), AppConfig.IS_DEBUG);
        // The ad images are read again on every parse, but only the first call builds the header
        // from them. Later calls just replace the list that the carousel taps index into.
        advImgsModels = kjdb.findAll(AdvImgsModel.class);
        Log.w(TAG, "jb r最后一次的数据：advImgsModels " + advImgsModels.size());

        if (needLunboHeader && pageViewType == 0) {
            prlProductList.getRefreshableView().addHeaderView(showLunbo());
            needLunboHeader = false;
        }
        // The adapter is created once around productModels. After that the same list is cleared or
        // extended in place and handed back through setProductModels.
        if (productListAdapter == null) {
            productListAdapter = new ProductListAdapter(getActivity(), productModels);
            prlProductList.getRefreshableView().setAdapter(productListAdapter);
        }

        prlProductList.setHasMoreData(hasMoreData);
        if (!hasMoreData) {
            DialogHelper.Alert(getActivity(), "已经到底了");
        }
        productListAdapter.setProductModels(productModels);
        // Both indicators are completed whatever triggered the load, because a single method
        // serves refresh and load-more.
        prlProductList.onPullDownRefreshComplete();
        prlProductList.onPullUpRefreshComplete();
    }

    //显示轮播图
    private View showLunbo() {
        lunboList.clear();
        if (advImgsModels != null) {
            size = advImgsModels.size();
            Log.e(TAG, "总共的图片数：size==" + size);
            lunboView = View.inflate(getActivity(), R.layout.xinwen_toutiao_lunbo, null);
            // A single image is shown as a still picture. No pager, dots or timer thread are set
            // up. With no images the header stays empty.
            if (size == 1) {
                TextView title = (TextView) lunboView.findViewById(R.id.toutiao_lunboyitu_title);
                title.setText(advImgsModels.get(0).getTitle());

                final ImageView lunbo_yitu = (ImageView) lunboView.findViewById(R.id.daohang_lunbo_yitu);
                lunbo_yitu.setVisibility(View.VISIBLE);
                lunbo_yitu.setScaleType(ImageView.ScaleType.CENTER_CROP);
                productId = advImgsModels.get(0).getProductId();

                XutilsGetData.xUtilsImageiv(lunbo_yitu, advImgsModels.get(0).getImgUrl(), getActivity(), false);
                lunbo_yitu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        framentlunbo2activity(0);
                    }
                });

            } else if (size > 1) {
                linearLayouticon = (LinearLayout) lunboView.findViewById(R.id.toutitao_lunbo_ll);
                for (int i = 0; i < size; i++) {
                    // Each dot is 36 pixels wide and starts with the blurred drawable. The dot at
                    // index i matches image i and lunboList entry i.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(36, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ImageView icon = new ImageView(getActivity());
                    icon.setLayoutParams(params);
                    icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    icon.setImageResource(R.drawable.banner_dian_blur);
                    linearLayouticon.addView(icon);

                    ImageView image = new ImageView(getActivity());
                    // The tag carries the image index, so the shared click handler knows which
                    // advImgsModels entry to open.
                    image.setTag(i);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            framentlunbo2activity((int) view.getTag());
                        }
                    });
                    XutilsGetData.xUtilsImageiv(image, advImgsModels.get(i).getImgUrl(), getActivity(), false);
                    // The field keeps the id of the last image in the loop; taps look up their own
                    // id through the index instead.
                    productId = advImgsModels.get(i).getProductId();
                    lunboList.add(new Lunbo(advImgsModels.get(i).getTitle(), productId, image));
                }
                TextView title = (TextView) lunboView.findViewById(R.id.toutiao_lunbo_title);//产品名称，
                title.setText(lunboList.get(0).getTitle());
                // The last dot acts as the previously focused dot. The first selection of index 0
                // therefore blurs a dot that is already blurred, and later selections blur the one
                // focused before.
                beforicon = (ImageView) linearLayouticon.getChildAt(size - 1);

                lunbo_viewPager = (TouTiaoViewPager) lunboView.findViewById(R.id.toutiao_lunbo_viewpager);
                lunbo_viewPager.setVisibility(View.VISIBLE);
                // ViewPager raises a limit below 1 to 1, so the pages on both sides of the current
                // one are still built. instantiateItem relies on this when it handles a shared
                // view that is already attached.
                lunbo_viewPager.setOffscreenPageLimit(0);
                lunbo_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Maps the endless position to an image index. With 3 images, position
                        // 1073741824 gives index 1.
                        int i = position % size;
                        title.setText(lunboList.get(i).getTitle());
                        ImageView currmIcon = (ImageView) linearLayouticon.getChildAt(i);
                        currmIcon.setImageResource(R.drawable.banner_dian_focus);
                        beforicon.setImageResource(R.drawable.banner_dian_blur);
                        beforicon = currmIcon;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                lunbo_viewPager.setAdapter(new Lunboadapter());
                // Starts near the middle of the endless range on a multiple of the image count, so
                // the first page is image 0 and the user can swipe far either way. With 2 images:
                // 1073741823 - 1073741823 % 2 = 1073741822, remainder 0.
                lunbo_viewPager.setCurrentItem(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % lunboList.size());
                // Start the timer thread only once per fragment. showLunbo runs only once anyway,
                // because needLunboHeader guards the header.
                if (thread == null) {
                    startthreadLunbo();
                    thread.start();
                }
            }
        }
        return lunboView;
    }

    //创建轮播图线程
    private void startthreadLunbo() {
        thread = new Thread() {
            @Override
            public void run() {
                // Every 3000 ms ask the handler to move on one page, until onDestroy interrupts
                // the thread. The pager itself is only touched from the handler's looper, not
                // from this thread.
                while (true) {
                    try {
                        Thread.sleep(3000);
                        handler.sendEmptyMessage(1);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
    }

    /**
     * Presents a virtually endless pager over the small lunboList by reporting Integer.MAX_VALUE
     * pages and mapping each position back with a modulo.
     */
    class Lunboadapter extends PagerAdapter {
        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {//显示当前条目
            ImageView imageView = null;
            try {
                // Every virtual position with the same remainder reuses the same ImageView held in
                // lunboList, unless another position shows it now (with two images, the pages on
                // both sides of the current one): that position gets a new view of the same image,
                // whose tap taps the held one.
                imageView = lunboList.get(position % lunboList.size()).getImageView();
                if (imageView.getParent() != null) {
                    final ImageView shown = imageView;
                    imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    XutilsGetData.xUtilsImageiv(imageView, advImgsModels.get(position % size).getImgUrl(), getActivity(), false);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shown.performClick();
                        }
                    });
                }
                container.addView(imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching the view here is what lets the same held ImageView be added again when its
            // index comes round later.
            container.removeView((View) object);
        }
    }

    //从产品列表的 进入 详情页
    private void frament2activity(int position) {
        //分类切换的 文章列表 item 点击响应
        int pos = 0;
        // The carousel header is added only when pageViewType is 0. In that case list position 0
        // is the header, so a tap at position 3 opens productModels index 2.
        if (pageViewType > 0) {
            pos =  position ;
        } else {
            pos =  position - 1;
        }
        // A tap on the carousel header outside its images opens nothing.
        if (pos < 0) {
            return;
        }

        WebModel xinWenXi = new WebModel();
        int bujutype = 0;
        xinWenXi.setBujuType(bujutype);
        Log.e(TAG, "productModels.size()：" + productModels.size() + " || pos：" + pos +" || pageViewType："+pageViewType);
        xinWenXi.setTitle(productModels.get(pos).getProductName());
        // bujutype is set to 0 just above, so this switch always takes case 0.
        switch (bujutype) {
            case 0:
                //文章详情
                LogUtils.e("xinwenadapter", "TYPE_zhibo==" + bujutype);
                String urlzhibo = AppConfig.WEB_SERVER + "ProductInfo.aspx?"
                        + "Pid="
                        + productModels.get(pos).getId();
                xinWenXi.setUrl(urlzhibo);
                Intent intent = new Intent(getContext(), ProductDetailActivity.class);
                // The product is passed as an extra, with "only" and the request code both set to
                // 10, so any result comes back through onActivityResult with code 10.
                intent.putExtra("product_model", productModels.get(pos));
                intent.putExtra("only", 10);
                startActivityForResult(intent, 10);
                break;

            default:
                break;
        }
    }

    //  从分类界面点击  轮播图跳转到详情页
    private void framentlunbo2activity(int posion) {
        // posion indexes advImgsModels as last loaded from the database, the same order the dots
        // and pages were built in.
        WebModel xinWenXi = new WebModel();
        xinWenXi.setTitle(advImgsModels.get(posion).getTitle());
        getProductJsonModel(getActivity(), advImgsModels.get(posion).getProductId());
    }

    NetApiUtil netApiUtil;
    ApiResponseInterface apiResponseInterface;

    //轮播图的item跳转到 对于 的产品
    protected void getProductJsonModel(Context context, final int productId) {

        // The callback and the NetApiUtil fields are replaced on every carousel tap; each tap
        // starts its own request.
        apiResponseInterface = new ApiResponseInterface() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Object object) {
                ProductsJsonModel productsJsonModel = (ProductsJsonModel) object;

                // Only the first product in the returned root is opened. A null, empty or failed
                // response opens nothing; a failure is only logged.
                if (productsJsonModel != null && productsJsonModel.getRoot() != null && productsJsonModel.getRoot().size() > 0) {
                    Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
                    intent.putExtra("product_model", productsJsonModel.getRoot().get(0));
                    intent.putExtra("only", 10);

                    startActivityForResult(intent, 10);
                }
            }

            @Override
            public void onFailure(ErrorModel errorModel) {
                Log.e("TAG", " 抱歉，没有产品的 数据");
            }
        };

        netApiUtil = new NetApiUtil(context, apiResponseInterface);
        netApiUtil.getProductJsonModel(productId);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs on every stop, not just when the fragment ends, on the same helper that later loads
        // keep using.
        xutilsGetData.XutilsClose();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the carousel's timer thread with the fragment.
        if (thread != null) {
            thread.interrupt();
        }
    }

    //轮播图  对象
    class Lunbo {
        /**
         * Pairs an image's title and product id with the single ImageView that the pager reuses
         * for every position mapping to that image.
         */
        String title;
        int productId;
        ImageView imageView;

        public Lunbo(String title, int productId, ImageView imageView) {
            this.title = title;
            this.productId = productId;
            this.imageView = imageView;
        }

        public String getTitle() {
            return title;
        }

        public int getProductId() {
            return productId;
        }

        public ImageView getImageView() {
            return imageView;
        }
    }
}
