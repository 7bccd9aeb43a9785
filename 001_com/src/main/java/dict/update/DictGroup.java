/*
 * Named, ordered list of DictItem entries that UpdateXmlParser builds for each group element; the
 * id defaults to 0.
 */
package dict.update;

import java.util.ArrayList;
import java.util.List;

public class DictGroup
{
	private List items = new ArrayList();

	private int id = 0;
	private String title = "未命名";

	public int getId()
	{
		return this.id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void addItem(DictItem item)
	{
		this.items.add(item);
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	/**
	 * Positions at or past the count give null, while a negative position reaches List.get and
	 * throws.
	 */
	public DictItem getItem(int position)
	{
		if (position < this.items.size())
		{
			return (DictItem)this.items.get(position);
		}

		return null;
	}

	public String getTitle()
	{
		return this.title;
	}

	public int getItemCount()
	{
		return this.items.size();
	}
}
