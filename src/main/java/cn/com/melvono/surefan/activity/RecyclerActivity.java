package cn.com.melvono.surefan.activity;

/**
 * 回收站管理页面
 * 
 */
public class RecyclerActivity extends BaseActivity {
}
