/*
 * Shows devices in a RecyclerView, with any number of fixed header views above them and footer
 * views below. Each position falls in one of three ranges: headers, then devices, then footers.
 * getItemViewType returns a view type, and createDeviceViewHolder turns that type back into either
 * a placeholder holder that wraps the stored view or an inflated device row. Two adapter-wide
 * flags, itemsEnabled and growthVisible, are passed into every device row at bind time, and
 * changing either one rebinds all rows.
 */
package com.xiaomi.wifichain.wifi.device;

import android.app.Activity;
import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.xiaomi.wifichain.R;
import com.xiaomi.wifichain.common.api.model.Wifi;
import com.xiaomi.wifichain.common.image.ImageLoader;
import com.xiaomi.wifichain.common.util.ListUtils;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    private Activity activity;
    private List<Wifi.Device> devices;
    /**
     * Keys double as view types. Headers start at 100000 and footers at 200000, one key per added
     * view in the order added, so keyAt(i) is the i-th header's type.
     */
    private SparseArrayCompat<View> headerViews = new SparseArrayCompat<>();
    private SparseArrayCompat<View> footerViews = new SparseArrayCompat<>();
    private boolean itemsEnabled;
    private boolean growthVisible;

    public DeviceListAdapter(Activity activity, List<Wifi.Device> devices) {
        this.activity = activity;
        this.devices = devices;
    }

    public void addHeaderView(View view) {
        // Example: with two headers already added, the next one gets key 100002. Header, footer
        // and device types stay apart only while device types stay below these values.
        headerViews.put(headerViews.size() + 100000, view);
    }

    public void addFooterView(View view) {
        footerViews.put(footerViews.size() + 200000, view);
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + getFooterCount() + ListUtils.size(devices);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return headerViews.keyAt(position);
        }
        if (isFooterPosition(position)) {
            return footerViews.keyAt(position - getHeaderCount() - getDeviceCount());
        }
        // createDeviceViewHolder treats any type that is not a header or footer key as a device
        // row.
        return devices.get(position - getHeaderCount()).type;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        bindDeviceViewHolder(holder, position);
    }

    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }

    private boolean isFooterPosition(int position) {
        return position >= getHeaderCount() + getDeviceCount();
    }

    private int getDeviceCount() {
        return ListUtils.size(devices);
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getFooterCount() {
        return footerViews.size();
    }

    public void setItemsEnabled(boolean enabled) {
        this.itemsEnabled = enabled;
        // This rebinds every row, including headers and footers, whose bind does nothing.
        notifyDataSetChanged();
    }

    public void setGrowthVisible(boolean visible) {
        this.growthVisible = visible;
        notifyDataSetChanged();
    }

    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        // The lookup by key works because getItemViewType returned the header's or footer's own
        // key, so the stored View itself becomes the row.
        if (headerViews.get(viewType) != null) {
            return new PlaceholderViewHolder(headerViews.get(viewType));
        } else if (footerViews.get(viewType) != null) {
            return new PlaceholderViewHolder(footerViews.get(viewType));
        } else {
            // Inflating with parent and false gives the row the parent's layout params without
            // attaching it, because RecyclerView attaches rows itself.
            return new WiFiViewHolder(LayoutInflater.from(activity)
                    .inflate(R.layout.item_wifi_device_layout, parent, false));
        }
    }

    public void bindDeviceViewHolder(DeviceViewHolder holder, int position) {
        // Header and footer rows wrap views that are already built, so there is nothing to bind.
        // For device rows the index is the position minus the header count; for example, position
        // 3 with two headers binds devices.get(1).
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        }
        holder.bind(devices.get(position - getHeaderCount()), position, itemsEnabled, growthVisible);
    }

    /**
     * Wraps a header or footer view; its empty bind lets every holder share the DeviceViewHolder
     * type.
     */
    static class PlaceholderViewHolder extends DeviceViewHolder {

        public PlaceholderViewHolder(View view) {
            super(view);
        }

        @Override
        protected void bind(Wifi.Device device, int position, boolean itemsEnabled, boolean growthVisible) {
        }
    }

    static class WiFiViewHolder extends DeviceViewHolder {

        @BindView(R.id.device_iv)
        ImageView deviceIv;

        @BindView(R.id.device_tv)
        TextView deviceTv;

        @BindView(R.id.growth_layout)
        ViewGroup growthLayout;

        @BindView(R.id.growth_plus_iv)
        ImageView plusIv;

        @BindView(R.id.growth_plus_tv)
        TextView plusTv;

        @BindView(R.id.growth_count_tv)
        TextView countTv;

        @BindView(R.id.growth_factor_iv)
        ImageView factorIv;

        public WiFiViewHolder(View view) {
            super(view);
            // Fills the @BindView fields through the ViewBinder class. It runs in the constructor
            // so the fields are set before the first bind.
            ButterKnife.bind(this, view);
        }

        @Override
        protected void bind(Wifi.Device device, int position, boolean itemsEnabled, boolean growthVisible) {
            this.device = device;
            if (!growthVisible) {
                growthLayout.setVisibility(View.GONE);
            } else {
                // Disabled rows fade to half opacity, and the growth views switch to their
                // disabled state.
                deviceIv.setAlpha(itemsEnabled ? 1.0f : 0.5f);
                deviceTv.setAlpha(itemsEnabled ? 1.0f : 0.5f);
                factorIv.setEnabled(itemsEnabled);
                countTv.setEnabled(itemsEnabled);
                plusTv.setEnabled(itemsEnabled);
                plusIv.setEnabled(itemsEnabled);

                // The growth block shows only for a positive award, displayed as its decimal count
                // (an award of 3 shows "3"). Zero or a negative award hides it.
                if (device.award > 0) {
                    growthLayout.setVisibility(View.VISIBLE);
                    countTv.setText(String.valueOf(device.award));
                } else {
                    growthLayout.setVisibility(View.GONE);
                }
            }
            // The icon and name are set on every path, whatever the flags.
            ImageLoader.load(view.getContext(), device.icon, deviceIv);
            deviceTv.setText(device.name);
        }
    }

    /**
     * Base for both row kinds. view keeps the row's root so subclasses can reach its Context, and
     * device holds the model last bound by a device row.
     */
    abstract static class DeviceViewHolder extends RecyclerView.ViewHolder {

        protected View view;
        protected Wifi.Device device;

        protected abstract void bind(Wifi.Device device, final int position, boolean itemsEnabled, boolean growthVisible);

        public DeviceViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
