package qhs.utils;

/**
 * Tree의 최소단위.
 * <p>
 * 스레드 동기화가 구현되어 있다.
 * 쓰레드 안전은 메소드 단위로 관리한다.
 */
public class Node {
	
	// @cond 개체 통계
	private static final long max = 1152921504606846976L; // 2^60개
	/**
	 * The counters wrap to 0 at 2^60 and share the class lock, so reads and increments from
	 * different threads do not interleave.
	 */
	private static long createdCount = 0; // 개체 생성 수
	private static long freedCount = 0; // 개체 삭제 수
	
	/**
	 * This runs before the name checks in the constructor, so a construction that throws is still
	 * counted as created.
	 */
	private synchronized static void incCreatedCount(){
		++createdCount;
		createdCount %= max; // 최대 수를 넘겨버리면  0으로 돌아간다.
	}
	
	/**
	 * 생성된 개체 수를 반환한다.
	 * @return 생성된 개체 수
	 */
	public synchronized static long getCreatedCount(){
		return createdCount;
	}
	
	private synchronized static void incFreedCount(){
		++freedCount;
		freedCount %= max; // 최대 수를 넘겨버리면  0으로 돌아간다.
	}
	
	/**
	 * 삭제된 개체 수를 반환한다.
	 * @return 삭제된 개체 수
	 */
	public synchronized static long getFreedCount(){
		return freedCount;
	}
	// @endcond
	
	// 개체의 이름
	private final byte[] name;
	
	// 사용자 객체
	private Object userObject = null;
	
	// 자식 객체들
	private Node[] children = null;
	
	/**
	 * 생성자.
	 * 
	 * @param name 노드 이름. not null. not empty.
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 */
	public Node(byte[] name){
		// 통계 증가
		incCreatedCount();
		
		// not null
		if(name == null){
			throw new NullPointerException("name == null");
		}
		// not empty
		if(name.length == 0){
			throw new IllegalArgumentException("name.length == 0");
		}
		
		// 이름을 복사한다.
		this.name = name.clone();
	}
	
	/**
	 * 복제.
	 */
	@Override
	synchronized public Object clone(){
		// This always returns null; no copy is ever made.
		return null;
	}
	
	/**
	 * 이름 getter.
	 * 
	 * @return 이름
	 */
	synchronized public byte[] getName(){
		// 이름을 복사한다.
		return this.name.clone();
	}
	
	/**
	 * 자식 노드를 추가한다.
	 * <p>
	 * 자식 노드는 이름 순으로 정렬되어 삽입된다.
	 * 
	 * @param name 자식 노드 이름. not null. not empty.
	 * @return 새로 생성된 노드.
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 * @throws Exception 이미 같은 이름의 노드가 있음.
	 */
	public synchronized Node append(byte[] name) throws Exception{
		// not null
		if(name == null){
			throw new NullPointerException("name == null");
		}
		// not empty
		if(name.length == 0){
			throw new IllegalArgumentException("name.length == 0");
		}
		
		if(this.children == null){
			this.children = new Node[1];
			// The Node constructor copies the name, so the caller's array can be changed
			// afterwards without affecting the child.
			return this.children[0] = new Node(name);
		}
		
		// Children stay sorted by name length first, then by unsigned byte value. getChild's
		// binary search depends on this order.
		for(int i=0; i<this.children.length; ++i){
			byte[] obj = this.children[i].name;
			int compareValue = 0;
			// When the lengths differ, compareValue stays 0, and the ordering falls to the length
			// test below.
			if(name.length == obj.length){
				for(int j=0; j<obj.length; ++j){
					int a = name[j] & 0x00FF;
					int b = obj[j] & 0x00FF;
					compareValue = a - b;
					if(compareValue != 0){
						break;
					}
				}
				if(compareValue == 0){ // 자식의 이름과 동일하다.
					throw new Exception("node exists");
				}
			}
			// The new name goes before the first child that is longer, or the same length and
			// greater in bytes. A longer name keeps scanning, and if nothing matches it is
			// appended at the end.
			if(name.length < obj.length || compareValue < 0){ // 자식의 이름보다 작으면 그 앞에 삽입한다.
				Node[] newObjects = new Node[this.children.length + 1];
				
				int a = 0, b = 0;
				// Slot i of the new array takes the new node without advancing a, so every
				// existing child shifts one slot to the right from i onward.
				while(a < this.children.length){
					if(b != i){
						newObjects[b++] = this.children[a++];
					}else {
						newObjects[b++] = new Node(name);
					}
				}
				
				// 적용
				this.children = newObjects;
				
				return this.children[i];
			}
		}
		
		Node[] newObjects = new Node[this.children.length + 1];
		
		for(int i=0; i<this.children.length; ++i){
			newObjects[i] = this.children[i];
		}
		
		this.children = newObjects; // 적용!
		
		return this.children[this.children.length - 1] = new Node(name); // 추가한 후 반환한다.
	}
	
	/**
	 * 자식 노드를 반환한다.
	 * 
	 * @return 복사된 자식 노드 배열
	 */
	public synchronized Node[] getChildren(){
		if(this.children == null)
			return null;
		Node[] objects = this.children.clone(); // 배열을 복사한다.	
		return objects;
	}
	
	// @cond internal
	private synchronized void freeChildren(Node child){
		// 존재하지 않음, 즉 child(leaf)이다.
		if(child.children == null)
			return;
		
		// child의 자식을 순회하며 free한다.
		for(int i=0; i<child.children.length; ++i){
			freeChildren(child.children[i]);
			child.children[i] = null;
		}
		child.children = null;
	}
	// @endcond
	
	/**
	 * 자식 개체를 함께 모두 제거한다.
	 */
	synchronized public void freeChildren(){
		if(this.children != null){
			for(int i=0; i<this.children.length; ++i){
				freeChildren(this.children[i]);
				this.children[i] = null;
			}
			this.children = null;
		}
	}
	
	/**
	 * 자식 개체를 제거한다.
	 * 
	 * @param name 자식 노드 이름. not null. not empty.
	 * @return 존재하지 않으면 false, 그렇지 않다면 true.
	 * @throws IllegalArgumentException
	 */
	public synchronized boolean delete(byte[] name){
		// not null
		if(name == null){
			throw new NullPointerException("name == null");
		}
		// not empty
		if(name.length == 0){
			throw new IllegalArgumentException("name.length == 0");
		}
		if(this.children == null) // 자식이 없으면
			return false;
		
		for(int i=0; i<this.children.length; ++i){
			Node obj = this.children[i];
			boolean same = true;
			// Names of different lengths are never equal, so only same-length names are compared
			// byte by byte.
			if(name.length == obj.name.length){
				for(int j=0; j<name.length; ++j){
					if(name[j] != obj.name[j]){
						same = false;
						break;
					}
				}
				if(same){ // 자식의 이름과 동일하다.
					// 삭제
					freeChildren(this.children[i]);
					
					// The children array goes back to null rather than staying empty, which
					// matches the state before the first append.
					if(this.children.length == 1){ // 유일한 객체이다.
						this.children[0] = null;
						this.children = null;
					}else { // 배열에서 제거한다.
						Node[] newObjects = new Node[this.children.length - 1];
						
						// 복사 진행
						int b = 0;
						for(int a=0; a<this.children.length; ++a){
							if(a != i){
								newObjects[b++] = this.children[a];
							}
						}
						
						// 적용
						this.children = newObjects;
					}
					
					return true;
				}
			}
		}
		return false;
	}
	
	// @cond internal
	/**
	 * 지정한 이름의 자식을 찾는다.
	 * <p>
	 * 정렬된 자식 배열에서 이진 검색을 사용하므로 O(log n)의 성능을 갖는다.
	 * 
	 * @param array name의 배열. not null. not empty.
	 * @param startIndex 시작 인덱스. not negative. startIndex < endIndex 보다 작다.
	 * @param endIndex 끝 인덱스. not (endIndex <= startIndex). not (bytes.length < endIndex).
	 * @return null이면 childs내에 존재하지 않는다.
	 * @throws IllegalArgumentException
	 */
	synchronized public Node getChild(byte[] array, int startIndex, int endIndex){
		// not null
		if(array == null){
			throw new NullPointerException("name == null");
		}
		// not empty
		if(array.length == 0){
			throw new IllegalArgumentException("name.length == 0");
		}
		
		// not negative
		if(startIndex < 0){
			throw new IllegalArgumentException("startIndex < 0");
		}
		
		// not (endIndex <= startIndex)
		if(endIndex <= startIndex){
			throw new IllegalArgumentException("endIndex <= startIndex");
		}
		
		// not (bytes.length < endIndex)
		if(array.length < endIndex){
			throw new IllegalArgumentException("name.length < endIndex");
		}
		
		// 자식 개체가 없다면
		if(this.children == null)
			return null;
		
		// 이름 검색!!
		int nameLength = endIndex - startIndex;
		// This search uses the same length-then-unsigned-byte order as append. A positive
		// compareValue means the target sorts after the child at index.
		int start, last, index = start = 0, end = this.children.length - 1;
		while(start <= end){
			index = (start + end) / 2;
			byte[] obj = this.children[index].name;
			// A length difference decides the direction by itself; bytes are compared only when
			// the lengths match.
			int compareValue = nameLength - obj.length;
			if(compareValue == 0){
				for(int i=0; i<nameLength; ++i){
					int a = array[startIndex + i] & 0x00FF;
					int b = obj[i] & 0x00FF;
					compareValue = a - b;
					if(compareValue != 0){
						break;
					}
				}
			}
			
			if(compareValue > 0){ // name > this.name
				start = index + 1;
			}else if(compareValue < 0){ // source < current
				end = index - 1;
			}else { // name == this.name
				return this.children[index];
			}
		}
		return null;
	}
	// @endcond
	
	/**
	 * 자식 이름으로 노드를 찾는다.
	 * <p>
	 * 정렬된 자식 배열에서 이진 검색을 사용하므로 O(log n)의 성능을 갖는다.
	 * 
	 * @param name 자식 이름. not null. not empty.
	 * @return 자식 노드가 없다면 null.
	 */
	synchronized public Node getChild(byte[] name){
		// not null
		if(name == null){
			throw new NullPointerException("name == null");
		}
		return getChild(name, 0, name.length);
	}
	
	// @cond internal
	private synchronized String getWhitespace(int indent){
		String space = new String();
		for(int i=0; i< indent * 3; ++i){
			space = space + ' ';
		}
		return space;
	}
	
	/**
	 * Writes the node as a tag pair indented 3 spaces per level and recurses into the children.
	 * Names are decoded with the platform default charset.
	 */
	private synchronized void getStatus(StringBuilder sb, Node obj, int level){
		String space = getWhitespace(level);
		
		sb.append(space + "<" + new String(obj.name));
		sb.append(">\r\n");
		if(obj.children != null){
			for(int b=0; b<obj.children.length; ++b){
				getStatus(sb, obj.children[b], level + 1);
			}
		}
		sb.append(space + "</" + new String(obj.name) + ">\r\n");
	}
	
	/**
	 * Status Dump
	 * 
	 * @param nOutput 깊이
	 * @return 문자열
	 */
	public synchronized String toString(int nOutput){
		StringBuilder sb = new StringBuilder();
		getStatus(sb, this, nOutput);
		
		try{
			return sb.toString();
		}finally{
			sb.setLength(0);
		}
	}
	// @endcond
	
	/**
	 * Status dump string.
	 */
	@Override
	synchronized public String toString(){
		return toString(0);
	}
	
	/**
	 * 사용자 객체
	 * @return 사용자 객체
	 */
	synchronized public Object getUserObject() {
		return userObject;
	}
	
	/**
	 * 사용자 객체
	 * @param userObject 사용자 객체
	 */
	synchronized public void setUserObject(Object userObject) {
		this.userObject = userObject;
	}
	
	@Override
	protected void finalize(){
		// This counts objects whose finalizer has run, so it can lag behind the actual number of
		// nodes that are no longer reachable.
		incFreedCount();
	}
}
