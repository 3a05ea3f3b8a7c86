/*
 * Scans the DCIM folder and then the Pictures folder, recursively, into mDirs. LinkedHashMap keeps
 * the scan order, so the first folder found is the one shown at start. mImgs is the list the grid
 * adapter reads, and showDir swaps it out; mSelected keeps the chosen paths across folder
 * switches. Subclasses override getMaxCount and onSubmit, as AddImageSingleMainActivity does to
 * pick and upload one image.
 */
package com.melvavel.addimg;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavel.R;
import com.quaderel.parent.AddNoteActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Image picker of AddNoteActivity. It lists the .jpg, .jpeg and .png files under the public DCIM
 * and Pictures folders, grouped by the folder holding them (the bottom bar switches folders).
 * Submit appends the chosen paths to AddNoteActivity.GetSelectedImages(), nine in all at most,
 * and finishes; back finishes without choosing.
 */
public class AddImageMainActivity extends Activity
{
	/** Folder path to the image paths in it. */
	private Map<String, List<String>> mDirs = new LinkedHashMap<String, List<String>>();
	/** Images of the folder shown. */
	private List<String> mImgs = new ArrayList<String>();
	/**
	 * Chosen paths in tap order. It holds paths rather than grid positions, so the choices survive
	 * a folder switch.
	 */
	private List<String> mSelected = new ArrayList<String>();
	private TextView mChooseDir, mImageCount;
	private ImageAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addimg);
		mChooseDir = (TextView) findViewById(R.id.id_choose_dir);
		mImageCount = (TextView) findViewById(R.id.id_total_count);
		GridView gridView = (GridView) findViewById(R.id.id_gridView);
		mAdapter = new ImageAdapter();
		gridView.setAdapter(mAdapter);
		// DCIM is scanned first, so its folders come first in the map and in the folder popup.
		scanDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		scanDir(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
		// If no image is found, mImgs stays the empty initial list: the grid shows nothing and the
		// two labels keep their layout text.
		if (!mDirs.isEmpty())
		{
			showDir(mDirs.keySet().iterator().next());
		}
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes mImgs, the folder shown now, which is the same list
				// ImageAdapter draws.
				String path = mImgs.get(position);
				// Tapping a chosen image unchooses it even at the limit. A new image is added only
				// while the count is below getMaxCount. Example: with 7 images in the editor the
				// max is 2, so after 2 picks a third tap only shows the toast.
				if (mSelected.contains(path))
				{
					mSelected.remove(path);
				}
				else if (mSelected.size() < getMaxCount())
				{
					mSelected.add(path);
				}
				else
				{
					Toast.makeText(AddImageMainActivity.this, "最多只能选择" + getMaxCount() + "张图片", Toast.LENGTH_SHORT).show();
				}
				// Redraws every cell so the tick marks match mSelected.
				mAdapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.back).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		findViewById(R.id.tv_addimg_submit).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSubmit(mSelected);
			}
		});
		findViewById(R.id.id_bottom_ly).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// v is the bottom bar, which anchors the folder popup.
				showDirWindow(v);
			}
		});
	}

	/**
	 * How many images may be chosen: what the editor's nine leave. The editor has taken its add
	 * tile out of the list before starting this screen.
	 */
	protected int getMaxCount()
	{
		// Example: 3 images already in the editor leave 6. The result can reach 0, and then every
		// new tap shows the toast.
		return 9 - AddNoteActivity.GetSelectedImages().size();
	}

	/**
	 * Appends the paths in tap order to the editor's shared static list. There is no count check
	 * here because taps were already capped by getMaxCount. An empty selection just finishes.
	 */
	protected void onSubmit(List<String> selected)
	{
		AddNoteActivity.GetSelectedImages().addAll(selected);
		finish();
	}

	private void scanDir(File dir)
	{
		// listFiles returns null for a missing or unreadable folder, which is then skipped.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		// Sorting by pathname puts subfolders and images in name order.
		Arrays.sort(files);
		for (File file : files)
		{
			// Lowercased, so ".JPG" and ".PNG" also match.
			String name = file.getName().toLowerCase();
			// Subfolders are scanned depth-first, in place. Each image is filed under its own
			// parent folder, not under DCIM or Pictures.
			if (file.isDirectory())
			{
				scanDir(file);
			}
			else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))
			{
				// A folder gets a key only once it holds an image, so empty folders never appear,
				// and every list has at least one entry.
				List<String> imgs = mDirs.get(dir.getAbsolutePath());
				if (imgs == null)
				{
					imgs = new ArrayList<String>();
					mDirs.put(dir.getAbsolutePath(), imgs);
				}
				imgs.add(file.getAbsolutePath());
			}
		}
	}

	private void showDir(String dir)
	{
		// mImgs now points to the map's own list, and the grid adapter reads it on its next pass.
		mImgs = mDirs.get(dir);
		// Only the last path segment is shown as the folder name.
		mChooseDir.setText(new File(dir).getName());
		mImageCount.setText(mImgs.size() + "张");
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Lists the folders above the bottom bar; a pick shows that folder's images.
	 */
	private void showDirWindow(View anchor)
	{
		View view = View.inflate(this, R.layout.list_dir, null);
		final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Snapshot of the folder keys in scan order; a row's position in this list picks its
		// folder.
		final List<String> dirs = new ArrayList<String>(mDirs.keySet());
		ListView listView = (ListView) view.findViewById(R.id.id_list_dir);
		listView.setAdapter(new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				return dirs.size();
			}

			@Override
			public Object getItem(int position)
			{
				return dirs.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				// A fresh row is inflated on every call; convertView is not reused.
				View item = View.inflate(AddImageMainActivity.this, R.layout.list_dir_item, null);
				List<String> imgs = mDirs.get(dirs.get(position));
				// The first image of each folder is its cover; scanDir guarantees every listed
				// folder has one.
				ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(imgs.get(0),
						(ImageView) item.findViewById(R.id.id_dir_item_image));
				((TextView) item.findViewById(R.id.id_dir_item_name)).setText(new File(dirs.get(position)).getName());
				((TextView) item.findViewById(R.id.id_dir_item_count)).setText(imgs.size() + "张");
				return item;
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The grid is updated first, then the popup closes.
				showDir(dirs.get(position));
				window.dismiss();
			}
		});
		// Placed at the screen bottom and raised by the bar's height, so it sits just above the
		// bar.
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, anchor.getHeight());
	}

	/**
	 * Reads the mImgs field on every call, so showDir only has to swap the list and notify.
	 */
	class ImageAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mImgs.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mImgs.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// A recycled cell is fully rebound below: both the image and the tick are set for
				// the new path each time.
				convertView = View.inflate(AddImageMainActivity.this, R.layout.grid_item, null);
			}
			String path = mImgs.get(position);
			ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadImage(path,
					(ImageView) convertView.findViewById(R.id.id_item_image));
			((ImageView) convertView.findViewById(R.id.id_item_select)).setImageResource(
					mSelected.contains(path) ? R.drawable.pictures_selected : R.drawable.picture_unselected);
			return convertView;
		}
	}
}
