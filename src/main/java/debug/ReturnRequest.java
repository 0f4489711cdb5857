package debug;

import ischool.dsa.interfaces.DocumentService;

/// <summary>
/// 回傳原封不動的 request 內容
/// </summary>
public class ReturnRequest extends DocumentService {
	@Override
	public void main() {
		// With no body the response content is left unset.
		if (request.getBody() != null) {
			// 內容回傳。
			response.setContent(request.getBody());
		}
	}

}
