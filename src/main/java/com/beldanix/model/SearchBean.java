/*
 * Holds a search response as public String fields: a doc section with a total, a next cursor mark
 * and result entries, a baike entry, and a topic list. The nested types are non-static inner
 * classes, so each instance needs an enclosing SearchBean.
 */
package com.beldanix.model;

import java.util.List;

public class SearchBean {


	public DocEntity doc;
	public BaikeEntity baike;
	public List<TopiclistEntity> topiclist;
	public class DocEntity {
		public String total;
		public String nextCursorMark;
		public List<ResultEntity> result;
		public class ResultEntity {
			public String skipID;
			public String dkeys;
			public String ptime;
			public String title;
			public String docid;
			public String skipType;

		}

	}
	public class BaikeEntity {
		public String title;
		public String url;
		public String digest;
		public String imgsrc;
	}
	public class TopiclistEntity {

		public String alias;
		public String tid;
		public String ename;
		public String tname;
	}


}
