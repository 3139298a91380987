/*
 * Shows one survey's questions as radio-button groups and posts the chosen answers to the server.
 * onCreate reads the survey, an optional message and the question list from the launching intent,
 * and initView builds one table row per question, splitting each question body on commas to get
 * its options. On commit, onClick collects each row's checked option index in question order and
 * joins the ids and indexes into two matching comma-separated strings for submitReply. The back
 * key, the return button and every completed submission end in pageTurn, which finishes with
 * RESULT_OK.
 */
package cn.meltavo.mveker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.meltavo.mveker.comp.CommAsyncTask;
import cn.meltavo.mveker.local.ShareDataLocal;
import cn.meltavo.mveker.vo.Message;
import cn.meltavo.mveker.vo.Question;
import cn.meltavo.mveker.vo.Survey;
import cn.meltavo.wall.remote.ParamMap;

import java.util.ArrayList;

public class SurveyDetailActivity extends BaseActivity {
	private Survey survey;
	/**
	 * Replaced in onCreate by the intent's "qsList" extra; its order sets both the row order in
	 * the table and the order of the submitted answers.
	 */
	private ArrayList<Question> qsList = new ArrayList<Question>();
	private TableLayout qsTable;
	/**
	 * Optional; when present, it only adds a "msgurl" parameter to the submission.
	 */
	private Message message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.survey_detail);

		Bundle bundle = getIntent().getExtras();
		survey = (Survey) bundle.get("survey");
		message = (Message) bundle.get("message");
		qsList = bundle.getParcelableArrayList("qsList");
		setModuleStyle();

		btnNext.setVisibility(View.GONE);
		btnPre.setVisibility(View.GONE);

		findViewById(R.id.surver_detail_commit_btn).setOnClickListener(this);

		initView();
	}

	private void initView() {
		qsTable = (TableLayout) findViewById(R.id.survey_detail_qs_tablist);
		for (int i = 0; i < qsList.size(); i++) {
			Question item = qsList.get(i);
			// Each comma-separated piece becomes one option, so a body of "Yes,No,Maybe" gives
			// three buttons that are later reported as indexes 0, 1 and 2.
			String[] qsBodys = item.qsbody.split(",");
			if (qsBodys == null) {
				break;
			}
			TableRow tr = new TableRow(this);
			View view = LayoutInflater.from(this).inflate(
					R.layout.surver_detail_qs_item, null);
			TextView qsTitle = (TextView) view
					.findViewById(R.id.survey_detail_qs_title);
			RadioGroup radioGroup = (RadioGroup) view
					.findViewById(R.id.survey_question);
			// Questions are numbered from 1 in the title, so the first shows as "1, " followed by
			// its title.
			qsTitle.setText((i + 1) + ", " + item.qstitle);
			for (int j = 0; j < qsBodys.length; j++) {
				RadioButton qsRadioBtn = (RadioButton) LayoutInflater.from(
						this).inflate(R.layout.surver_detail_radio_item, null);
				qsRadioBtn.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				qsRadioBtn.setText(qsBodys[j]);

				radioGroup.addView(qsRadioBtn);
			}
			// The last question hides its separator line, so no divider is drawn below the final
			// row.
			if (i == qsList.size() - 1) {
				view.findViewById(R.id.survey_question_line).setVisibility(
						View.GONE);
			}
			// Exactly one row is added per question, so table child i matches qsList item i;
			// onClick relies on this when it reads the answers back.
			tr.addView(view);
			qsTable.addView(tr);
		}
	}

	/**
	 * 发送评估
	 */
	private void submitReply(String qsidstr, String choicestr) {
		// The uteid comes from the stored user info, and the survey id comes from the survey
		// passed in the intent.
		ParamMap params = new ParamMap();
		// uteid,surveyid,qsidstr,choicestr
		long userId = ShareDataLocal
				.getInstance(SurveyDetailActivity.this).getUserInfo().uteid;
		params.put("uteid", userId);
		params.put("surveyid", survey.surveyid);
		params.put("qsidstr", qsidstr);
		params.put("choicestr", choicestr);
		if (message != null)
			params.put("msgurl", message.msgurl);
		new CommAsyncTask(this, "submitReply",
				new CommAsyncTask.TaskFinishedListener() {
					public void onFinished(ParamMap param) {
						int result = param.getInt("result");
						Toast.makeText(SurveyDetailActivity.this,
								param.getString("resultinfo"), Toast.LENGTH_SHORT)
								.show();
						// Results 0 and 2 finish directly, and any other result calls
						// onBackPressed, which here also ends in pageTurn, so the screen closes
						// after the resultinfo toast whatever the outcome.
						if (result == 0) {
							pageTurn();
						} else if (result == 2) {
							pageTurn();
						} else {
							onBackPressed();
						}
					}

					public void onError(String err) {
						// On a transport error the screen stays open so the user can submit again;
						// a blank error shows no toast.
						if (err != null && err.trim().length() != 0)
							Toast.makeText(SurveyDetailActivity.this, err, Toast.LENGTH_SHORT)
									.show();
					}
				}).setDialogMessage(res.getString(R.string.submiting_please_wait))
				.execute(params);
	}

	private void pageTurn() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Back is redirected so leaving always reports RESULT_OK rather than the default cancelled
	 * result.
	 */
	@Override
	public void onBackPressed() {
		pageTurn();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return: { // 返回
			onBackPressed();
			break;
		}
		case R.id.surver_detail_commit_btn: { // 提交
			StringBuffer qsidstr = new StringBuffer();
			StringBuffer choicestr = new StringBuffer();
			Question qs;
			RadioGroup radioGroup;
			int chocieId, j;
			for (int i = 0; i < qsList.size(); i++) {
				qs = qsList.get(i);
				chocieId = -1;
				radioGroup = (RadioGroup) qsTable.getChildAt(i)
						.findViewById(R.id.survey_question);
				// The index of the child whose id equals the group's checked id becomes the
				// answer; chocieId stays -1 when no child matches.
				for (j = 0; j < radioGroup.getChildCount(); j++) {
					if (radioGroup.getCheckedRadioButtonId() == radioGroup
							.getChildAt(j).getId()) {
						chocieId = j;
					}
				}
				// The first unanswered question stops the whole submission, and nothing is sent.
				if (chocieId == -1) {
					Toast.makeText(SurveyDetailActivity.this,
							res.getString(R.string.have_question_no_answer),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// A comma is added after every entry except the last; for ids 11 and 12 answered
				// with options 2 and 0, this gives "11,12" and "2,0".
				if (i == qsList.size() - 1) {
					qsidstr.append(qs.qsid);
					choicestr.append(chocieId);
				} else {
					qsidstr.append(qs.qsid + ",");
					choicestr.append(chocieId + ",");
				}
			}
			submitReply(qsidstr.toString(), choicestr.toString());
		}
			break;
		}
	}

	@Override
	public String getTopBarTitle() {
		String surveytitle = "";
		if (survey != null) {
			surveytitle = survey.surveytitle;
		}
		// Long titles are cut to 10 characters plus "...", so a 14-character title shows its first
		// 10. A missing survey gives an empty title.
		if (surveytitle.length() > 10) {
			return (surveytitle.substring(0, 10) + "...");
		} else {
			return surveytitle;
		}
	}

}
