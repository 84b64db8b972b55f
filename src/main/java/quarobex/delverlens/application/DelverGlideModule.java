package quarobex.delverlens.application;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.n.b0.f_2;
import com.bumptech.glide.module.AppGlideModule;

public class DelverGlideModule extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The size argument is 250 * 1024 * 1024 = 262,144,000 bytes.
        builder.b(new f_2(context, 250 * 1024 * 1024));
    }
}
